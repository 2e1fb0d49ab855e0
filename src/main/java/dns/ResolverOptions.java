/*
 * Options for a host lookup; the three-argument constructor delegates to the four-argument one
 * with timeout 0.
 */
package dns;

public final class ResolverOptions {

    public ResolverOptions(final String host, final boolean cacheNegative, final boolean useIPv4First, final int timeout) {

    }

    public ResolverOptions(final String host, final boolean cacheNegative, final boolean useIPv4First) {
	this(host, cacheNegative, useIPv4First, 0);
    }

}
