// Stand-in for what Robolectric's ParcelFileDescriptor lacks: detachFd hands the real descriptor
// to a new owner and keeps it open (dropping the object that holds it would close it), and
// adoptFd gives that object back to whoever owns the descriptor.
package standin;

import android.os.ParcelFileDescriptor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class ShadowDetachingParcelFileDescriptor extends ShadowParcelFileDescriptor {
    private static final Map<Integer, ParcelFileDescriptor> sDetached = new ConcurrentHashMap<>();

    @RealObject private ParcelFileDescriptor mRealObject;

    @Implementation
    protected int detachFd() {
        int fd = ReflectionHelpers.getField(getFileDescriptor(), "fd");
        sDetached.put(fd, mRealObject);
        return fd;
    }

    @Implementation
    protected static ParcelFileDescriptor adoptFd(int fd) {
        return sDetached.remove(fd);
    }
}
