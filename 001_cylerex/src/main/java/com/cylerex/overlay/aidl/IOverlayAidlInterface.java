package com.cylerex.overlay.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract shared with another app. Both sides must agree on the descriptor and the
 * transaction numbers, so methods may only be appended at the end.
 */
public interface IOverlayAidlInterface extends IInterface {
    boolean isFloatPermissionReady() throws RemoteException;
    boolean isAccessibilyPermissionReady() throws RemoteException;
    boolean isScreenShotPermissionReady() throws RemoteException;
    boolean startFullTranslate() throws RemoteException;
    boolean stopFullTranslate() throws RemoteException;
    void setLanguageTag(String sourceLanguageTag, String targetLanguageTag) throws RemoteException;
    void callback(int code, String message) throws RemoteException;
    abstract class Stub extends Binder implements IOverlayAidlInterface {
        private static final String DESCRIPTOR = "com.cylerex.overlay.aidl.IOverlayAidlInterface";
        /**
         * Codes run 1 to 7 in declaration order; onTransact treats anything outside this range as
         * unknown and the last code as callback.
         */
        static final int TRANSACTION_isFloatPermissionReady = 1;
        static final int TRANSACTION_isAccessibilyPermissionReady = 2;
        static final int TRANSACTION_isScreenShotPermissionReady = 3;
        static final int TRANSACTION_startFullTranslate = 4;
        static final int TRANSACTION_stopFullTranslate = 5;
        static final int TRANSACTION_setLanguageTag = 6;
        static final int TRANSACTION_callback = 7;
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local Stub when obj lives in this process, otherwise a Proxy that marshals
         * each call; a null binder gives null.
         */
        public static IOverlayAidlInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof IOverlayAidlInterface) ? (IOverlayAidlInterface) iin : new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Descriptor queries are answered before the token check, since such a probe carries
            // no interface token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Out-of-range codes go to Binder's default handling.
            if (code < TRANSACTION_isFloatPermissionReady || code > TRANSACTION_callback) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException when the caller's token does not name this descriptor.
            data.enforceInterface(DESCRIPTOR);
            boolean _result = false;
            switch (code) {
                case TRANSACTION_isFloatPermissionReady:
                    _result = this.isFloatPermissionReady();
                    break;
                case TRANSACTION_isAccessibilyPermissionReady:
                    _result = this.isAccessibilyPermissionReady();
                    break;
                case TRANSACTION_isScreenShotPermissionReady:
                    _result = this.isScreenShotPermissionReady();
                    break;
                case TRANSACTION_startFullTranslate:
                    _result = this.startFullTranslate();
                    break;
                case TRANSACTION_stopFullTranslate:
                    _result = this.stopFullTranslate();
                    break;
                case TRANSACTION_setLanguageTag:
                    // Strings are read in the order the Proxy writes them: source first, then
                    // target.
                    this.setLanguageTag(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                // Only TRANSACTION_callback reaches this branch, because the range check above
                // excludes every other code.
                default:
                    this.callback(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
            }
            // Booleans travel as an int, 1 or 0; the Proxy reads any non-zero value as true.
            reply.writeNoException();
            reply.writeInt(_result ? 1 : 0);
            return true;
        }

        /**
         * Client side for a binder in another process; each call uses flags 0, so it blocks until
         * the remote returns.
         */
        private static class Proxy implements IOverlayAidlInterface {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Always recycles _data. On success the caller owns the returned reply and must
             * recycle it; on failure the reply is recycled here before rethrowing.
             */
            private Parcel call(int code, Parcel _data) throws RemoteException {
                Parcel _reply = Parcel.obtain();
                try {
                    this.mRemote.transact(code, _data, _reply, 0);
                    // Rethrows an exception the remote side wrote into the reply.
                    _reply.readException();
                } catch (RuntimeException | RemoteException e) {
                    _reply.recycle();
                    throw e;
                } finally {
                    _data.recycle();
                }
                return _reply;
            }

            private boolean callBoolean(int code) throws RemoteException {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                Parcel _reply = call(code, _data);
                try {
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                }
            }

            @Override
            public boolean isFloatPermissionReady() throws RemoteException {
                return callBoolean(TRANSACTION_isFloatPermissionReady);
            }

            @Override
            public boolean isAccessibilyPermissionReady() throws RemoteException {
                return callBoolean(TRANSACTION_isAccessibilyPermissionReady);
            }

            @Override
            public boolean isScreenShotPermissionReady() throws RemoteException {
                return callBoolean(TRANSACTION_isScreenShotPermissionReady);
            }

            @Override
            public boolean startFullTranslate() throws RemoteException {
                return callBoolean(TRANSACTION_startFullTranslate);
            }

            @Override
            public boolean stopFullTranslate() throws RemoteException {
                return callBoolean(TRANSACTION_stopFullTranslate);
            }

            @Override
            public void setLanguageTag(String sourceLanguageTag, String targetLanguageTag) throws RemoteException {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeString(sourceLanguageTag);
                _data.writeString(targetLanguageTag);
                // The reply carries no value, so it is recycled at once.
                call(TRANSACTION_setLanguageTag, _data).recycle();
            }

            @Override
            public void callback(int code, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeInt(code);
                _data.writeString(message);
                call(TRANSACTION_callback, _data).recycle();
            }
        }
    }
}
