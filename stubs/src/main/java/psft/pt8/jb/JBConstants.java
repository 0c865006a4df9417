// Plain stand-in for the host framework's application-server constants; the servlets read none of them.
package psft.pt8.jb;

public interface JBConstants
{
}
