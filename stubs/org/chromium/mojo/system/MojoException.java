// Stand-in for the Mojo library's exception: what a broken connection reports.
package org.chromium.mojo.system;

public class MojoException extends RuntimeException {
    public MojoException(String message) {
        super(message);
    }
}
