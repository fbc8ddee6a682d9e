// Stand-in for the generated Mojo struct of a time span.
package org.chromium.mojo_base.mojom;

public class TimeDelta {
    public long microseconds;
}
