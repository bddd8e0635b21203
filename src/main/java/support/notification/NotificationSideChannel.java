/*
 * Defines the binder contract for a notification side channel and its two ends. Stub runs on the
 * receiving side and decodes each incoming transaction into a call to notify, cancel or cancelAll.
 * Proxy wraps a remote IBinder and encodes those calls into parcels. asInterface chooses between
 * them, returning the local object when it is in the same process and a Proxy otherwise. Both ends
 * must agree on DESCRIPTOR, the transaction codes and the order of fields, and ParcelUtils writes
 * the optional Notification behind a presence flag.
 */
package support.notification;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import androidx.annotation.RestrictTo;

/**
 * Binder interface for posting and cancelling notifications through a side channel.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface NotificationSideChannel extends IInterface {
    /**
     * The replace yields the dotted name android.support.v4.app.INotificationSideChannel, the
     * token every call parcel starts with.
     */
    String DESCRIPTOR = "android$support$v4$app$INotificationSideChannel".replace('$', '.');

    void notify(String packageName, int id, String tag, Notification n)
            throws RemoteException;

    void cancel(String packageName, int id, String tag)
            throws RemoteException;

    void cancelAll(String packageName) throws RemoteException;

    /**
     * Each call is discarded, and asBinder returns null.
     */
    class NoOpSideChannel implements NotificationSideChannel {
        @Override
        public void notify(String packageName, int id, String tag, Notification n) throws RemoteException {
        }

        @Override
        public void cancel(String packageName, int id, String tag) throws RemoteException {
        }

        @Override
        public void cancelAll(String packageName) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    abstract class Stub extends Binder implements NotificationSideChannel {
        /**
         * Codes are consecutive from FIRST_CALL_TRANSACTION. Proxy sends these same constants, so
         * changing a code changes both ends together.
         */
        public static final int TRANSACTION_notify = FIRST_CALL_TRANSACTION;
        public static final int TRANSACTION_cancel = FIRST_CALL_TRANSACTION + 1;
        public static final int TRANSACTION_cancelAll = FIRST_CALL_TRANSACTION + 2;

        /* * Construct the stub and attach it to the interface. */

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // can find it within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /* * Cast an IBinder object into an NotificationSideChannel interface, generating a
         * proxy if needed.
         */

        public static NotificationSideChannel asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A local hit means caller and stub share a process, so calls go directly to the
            // object without parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof NotificationSideChannel))) {
                return ((NotificationSideChannel) iin);
            }
            return new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;

            // Only application call codes require the interface token; system codes such as
            // INTERFACE_TRANSACTION skip the check. A token mismatch makes enforceInterface throw.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            if (code == INTERFACE_TRANSACTION) {
                // Answers a descriptor query with DESCRIPTOR alone.
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {
                case TRANSACTION_notify: {
                    String _arg0;
                    // Fields are read in the order Proxy.notify writes them: package name, id,
                    // tag, then the flagged Notification.
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    String _arg2;
                    _arg2 = data.readString();
                    Notification _arg3;
                    _arg3 = (Notification) ParcelUtils.readParcelableCompat(data, Notification.CREATOR);
                    notify(_arg0, _arg1, _arg2, _arg3);
                    break;
                }
                case TRANSACTION_cancel: {
                    String _arg0;
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    String _arg2;
                    _arg2 = data.readString();
                    cancel(_arg0, _arg1, _arg2);
                    break;
                }
                case TRANSACTION_cancelAll: {
                    String _arg0;
                    _arg0 = data.readString();
                    cancelAll(_arg0);
                    break;
                }
                default: {
                    // Unrecognised codes are left to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
            return true;
        }

        public static class Proxy implements NotificationSideChannel {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void notify(String packageName, int id, String tag, Notification notification)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    // The token written first is what enforceInterface in onTransact checks.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeInt(id);
                    _data.writeString(tag);
                    ParcelUtils.writeParcelableCompat(_data, notification, 0);
                    // FLAG_ONEWAY with a null reply makes the call return without waiting for the
                    // receiver, and nothing comes back, not even an exception thrown by the remote
                    // method.
                    remote.transact(Stub.TRANSACTION_notify, _data, null, FLAG_ONEWAY);
                } finally {
                    // The parcel is recycled even when transact throws.
                    _data.recycle();
                }
            }

            @Override
            public void cancel(String packageName, int id, String tag)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeInt(id);
                    _data.writeString(tag);
                    remote.transact(Stub.TRANSACTION_cancel, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void cancelAll(String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    remote.transact(Stub.TRANSACTION_cancelAll, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    class ParcelUtils {
        public static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> c) {
            // A leading 0 means null; any other int means an object follows, matching the 1
            // written by writeTypedObject.
            if (parcel.readInt() != 0) {
                return c.createFromParcel(parcel);
            } else {
                return null;
            }
        }

        public static Object readParcelableCompat(Parcel parcel, Parcelable.Creator c) {
            return readTypedObject(parcel, c);
        }

        public static <T extends Parcelable> void writeTypedObject(Parcel parcel, T value, int parcelableFlags) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }

        public static void writeParcelableCompat(Parcel parcel, Parcelable value, int parcelableFlags) {
            writeTypedObject(parcel, value, parcelableFlags);
        }
    }
}
