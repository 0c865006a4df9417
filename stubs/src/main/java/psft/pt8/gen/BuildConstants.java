// Plain stand-in for the host framework's build constants; the servlets read none of them.
package psft.pt8.gen;

public interface BuildConstants
{
}
