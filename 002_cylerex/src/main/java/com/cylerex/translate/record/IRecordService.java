/*
 * Defines a Binder IPC contract for a recording service that registers a listener, captures a
 * frame synchronously and destroys the service. Stub runs in the service process: it unpacks each
 * incoming transaction code and calls the matching abstract method. Proxy runs in the client: it
 * packs each call into a Parcel and sends it through the remote IBinder. asInterface picks between
 * them and returns the local object when caller and service share a process. A process-wide
 * default implementation, installed at most once, is used when a transaction reports it was not
 * handled.
 */
package com.cylerex.translate.record;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRecordService extends IInterface {
    void registerListener(IRecordListener listener) throws RemoteException;
    /**
     * Blocking round trip that returns null when the service sends no result.
     */
    CaptureResult captureFrameSync() throws RemoteException;
    void destroyService() throws RemoteException;
    abstract class Stub extends Binder implements IRecordService {
        private static final String DESCRIPTOR = "com.cylerex.translate.record.IRecordService";
        /**
         * Transaction codes shared by Proxy and onTransact; if both sides don't agree, calls
         * dispatch to the wrong method.
         */
        static final int TRANSACTION_registerListener = 1;
        static final int TRANSACTION_captureFrameSync = 2;
        static final int TRANSACTION_destroyService = 3;
        public Stub() {
            // Registering under the descriptor lets queryLocalInterface in the same process find
            // this object and skip marshalling.
            this.attachInterface((IInterface)this, "com.cylerex.translate.record.IRecordService");
        }

        public static IRecordService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.cylerex.translate.record.IRecordService");
            // Same-process callers get the object itself; other callers get a Proxy wrapping the
            // raw binder.
            return ((iin != null) && (iin instanceof IRecordService)) ? (IRecordService)iin : new Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            IBinder _arg0;
            switch(code) {
                case 1:
                    // A parcel whose interface token differs from the descriptor is rejected with
                    // a SecurityException.
                    data.enforceInterface("com.cylerex.translate.record.IRecordService");
                    _arg0 = data.readStrongBinder();
                    IRecordListener _arg;
                    // Rewraps the sender's binder as a listener, which may be a proxy back into
                    // the client process.
                    _arg = IRecordListener.Stub.asInterface(_arg0);
                    this.registerListener(_arg);
                    // No reply is written because the proxy sends this call one-way.
                    return true;
                case 2:
                    data.enforceInterface("com.cylerex.translate.record.IRecordService");
                    CaptureResult _result = this.captureFrameSync();
                    reply.writeNoException();
                    // A leading 1 or 0 tells the proxy whether an object follows, so a null result
                    // survives the trip.
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case 3:
                    data.enforceInterface("com.cylerex.translate.record.IRecordService");
                    this.destroyService();
                    return true;
                // A descriptor query is answered with the interface name.
                case 1598968902:
                    reply.writeString("com.cylerex.translate.record.IRecordService");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IRecordService {
            private IBinder mRemote;
            /**
             * Process-wide fallback that Stub.setDefaultImpl sets.
             */
            public static IRecordService sDefaultImpl;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.cylerex.translate.record.IRecordService";
            }

            @Override
            public void registerListener(IRecordListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.cylerex.translate.record.IRecordService");
                    _data.writeStrongBinder(listener != null ? ((IBinder)listener.asBinder()) : null);
                    // Flag 1 makes the call one-way, so it returns without waiting and needs no
                    // reply parcel.
                    boolean _status = this.mRemote.transact(1, _data, (Parcel)null, 1);
                    // false from transact means the code was not handled; only then, and only if a
                    // default is installed, is the call repeated locally.
                    if (_status || Stub.getDefaultImpl() == null) {
                        return;
                    }

                    Stub.getDefaultImpl().registerListener(listener);
                } finally {
                    _data.recycle();
                }

            }

            @Override
            public CaptureResult captureFrameSync() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                CaptureResult _result;
                try {
                    _data.writeInterfaceToken("com.cylerex.translate.record.IRecordService");
                    // Flag 0 blocks until the service replies.
                    boolean _status = this.mRemote.transact(2, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().captureFrameSync();
                    }

                    // Rethrows any exception the service wrote, before the result flag is read.
                    _reply.readException();
                    if (0 != _reply.readInt()) {
                        _result = CaptureResult.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                        return (CaptureResult)_result;
                    }
                } finally {
                    // Both parcels are recycled on every path, including the early returns.
                    _reply.recycle();
                    _data.recycle();
                }

                return (CaptureResult)_result;
            }

            @Override
            public void destroyService() throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.cylerex.translate.record.IRecordService");
                    // One-way, so this returns without waiting for the service to finish
                    // destroying itself.
                    boolean _status = this.mRemote.transact(3, _data, (Parcel)null, 1);
                    if (_status || Stub.getDefaultImpl() == null) {
                        return;
                    }

                    Stub.getDefaultImpl().destroyService();
                } finally {
                    _data.recycle();
                }

            }
        }

        /**
         * Accepts the first non-null implementation; a null argument with none set returns false,
         * and any call after one is set throws.
         */
        public static boolean setDefaultImpl(IRecordService impl) {
            if ((Proxy.sDefaultImpl == null) && (impl != null)) {
                Proxy.sDefaultImpl = impl;
                return true;
            } else if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else {
                return false;
            }
        }

        public static IRecordService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * Each method does nothing or returns null, asBinder included.
     */
    class Default implements IRecordService {
        @Override
        public void registerListener(IRecordListener listener) throws RemoteException {

        }

        @Override
        public CaptureResult captureFrameSync() throws RemoteException {
            return null;
        }

        @Override
        public void destroyService() throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

}
