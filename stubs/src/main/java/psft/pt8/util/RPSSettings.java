// Plain stand-in for the host framework's remote-server settings, which the stand-in site never sets.
package psft.pt8.util;

public class RPSSettings
{
}
