/*
 * Declares a resolve method that takes ResolverOptions and returns InetAddress values or throws
 * IOException.
 */
package dns;

import java.io.IOException;
import java.net.InetAddress;

public final class HostResolver 
{
    public InetAddress[] resolve(final ResolverOptions options) throws IOException {
	throw null;
    }
}
