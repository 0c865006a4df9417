// Plain stand-in for the host framework's session properties.
package psft.pt8.util;

import java.util.Properties;

public class PSSessionProp extends Properties
{
}
