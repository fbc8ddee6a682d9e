// Stand-in for the Mojo library's handle: it owns a raw file descriptor, which it takes back from
// its ParcelFileDescriptor with adoptFd to read or close it.
package org.chromium.mojo.system;

import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

public class UntypedHandle {
    private final int mFd;

    public UntypedHandle(int fd) {
        mFd = fd;
    }

    public boolean isValid() {
        return mFd >= 0;
    }

    public void close() {
        try {
            ParcelFileDescriptor.adoptFd(mFd).close();
        } catch (IOException e) {
            // The descriptor is released either way.
        }
    }

    /** Reads every byte that the descriptor carries, then closes it; for the far side. */
    public byte[] readAll() throws IOException {
        try (InputStream in =
                new ParcelFileDescriptor.AutoCloseInputStream(ParcelFileDescriptor.adoptFd(mFd))) {
            return in.readAllBytes();
        }
    }
}
