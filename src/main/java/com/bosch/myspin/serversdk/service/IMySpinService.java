/*
 * Defines the Binder IPC contract between a caller and a remote service. A caller holds an
 * IMySpinService that is either the service object itself or a Proxy. The Proxy packs each call
 * into a Parcel under a transaction code, and Stub.onTransact on the receiving side unpacks the
 * Parcel in the same order and calls the matching method of its subclass. Frame-ready notices, app
 * selection, callMethod and attribute changes are one-way and return without a reply. The query
 * methods block until a reply Parcel arrives, carrying either an exception header or the result.
 * appSelected hands the service an IMySpinServiceClient binder that it can call back through, and
 * _Parcel encodes nullable Parcelables behind a presence flag.
 */
package com.bosch.myspin.serversdk.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface of methods available in MySpinService.
 */
public interface IMySpinService extends IInterface {

    /**
     * Interface token that every Proxy call writes first and Stub.onTransact checks with
     * enforceInterface. Both ends must use exactly this string, or the transaction is rejected
     * before any argument is read.
     */
    String DESCRIPTOR = "com.bosch.myspin.serversdk.service.IMySpinService";

    /**
     * Sent one-way, so the caller does not wait for the service to run it. A RemoteException here
     * only reports a delivery failure, and nothing the implementation throws comes back to the
     * caller.
     */
    void onFrameDataReady(int displayId, int frameBufferAddress, int frameCounter, int embeddedOscCounter)
            throws RemoteException;

    /**
     * The client travels as a strong binder reference and is rebuilt with
     * IMySpinServiceClient.Stub.asInterface, so a null client arrives as null. This call is also
     * one-way, and appAttributes may be null.
     */
    void appSelected(IMySpinServiceClient client, int hostOsType, String generatorString, String launchString,
            int clientAppType, Bundle appAttributes) throws RemoteException;

    /**
     * @return Bundle with the clients data.
     */
    Bundle getMySpinClientData() throws RemoteException;

    /**
     * @return Is there a connected MySpin-Client
     */
    boolean isMySpinClientConnected() throws RemoteException;

    /**
     * Blocks until the service replies. The result may be null, because a null Bundle is encoded
     * as a lone 0 flag.
     */
    public Bundle getMySpinLauncherCapabilities() throws RemoteException;

    /**
     * @param function identifier of the function to be called
     * @param arguments list of optional arguments to be passed to the function
     */
    void callMethod(int function, Bundle arguments) throws RemoteException;

    /**
     * Unlike callMethod, this is a two-way call, so the caller blocks until the reply arrives. A
     * RuntimeException thrown by the implementation is written into the reply by the Binder
     * framework and rethrown here by readException.
     */
    Bundle callReturnMethod(int function, Bundle arguments) throws RemoteException;

    /**
     * @param attributes <code>Bundle</code> containing attributes with their values.
     */
    void onAppAttributesChanged(Bundle attributes) throws RemoteException;

    /**
     * Receiving-side base class. A subclass supplies the methods, and onTransact turns each
     * incoming transaction code into one direct call on this object.
     */
    abstract static class Stub extends Binder implements IMySpinService {

        /**
         * Each code is an offset from FIRST_CALL_TRANSACTION. The same table serves both
         * Proxy.transact and the switch in onTransact. Renumbering changes which method a given
         * code reaches, so both ends must use identical values.
         */
        static final int TRANSACTION_onFrameDataReady = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_appSelected = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getMySpinClientData = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_isMySpinClientConnected = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getMySpinLauncherCapabilities = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_callMethod = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_callReturnMethod = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_onAppAttributesChanged = (IBinder.FIRST_CALL_TRANSACTION + 7);

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface returns it. That is
            // what lets asInterface skip the Proxy for callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. If the binder is a local object that implements this
         * interface, it returns that object itself. Otherwise it wraps the binder in a Proxy, and
         * a new Proxy is created on every call.
         */
        public static IMySpinService asInterface(IBinder binder) {
            if ((binder == null)) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IMySpinService))) {
                return ((IMySpinService) iin);
            }
            return new IMySpinService.Stub.Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            // Only user-defined call codes carry the interface token. System codes such as
            // INTERFACE_TRANSACTION skip the check, and enforceInterface throws when the token
            // does not match.
            if ((code >= IBinder.FIRST_CALL_TRANSACTION) && (code <= IBinder.LAST_CALL_TRANSACTION)) {
                data.enforceInterface(descriptor);
            }

            // Answers the framework's descriptor query, which lets a caller ask a remote binder
            // for its interface name.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }

            switch (code) {
                // Reads the four ints in exactly the order the Proxy wrote them. A Parcel has no
                // field names, so any change in order or count must be made on both sides
                // together.
                case TRANSACTION_onFrameDataReady: {
                    int displayId = data.readInt();
                    int frameBufferAddress = data.readInt();
                    int frameCounter = data.readInt();
                    int embeddedOscCounter = data.readInt();
                    this.onFrameDataReady(displayId, frameBufferAddress, frameCounter, embeddedOscCounter);
                    return true;
                }
                case TRANSACTION_appSelected: {
                    // Yields a Proxy when the client lives in another process, or the client
                    // object itself when it lives in this one.
                    IMySpinServiceClient client = IMySpinServiceClient.Stub.asInterface(data.readStrongBinder());
                    int hostOsType = data.readInt();
                    String generatorString = data.readString();
                    String launchString = data.readString();
                    int clientAppType = data.readInt();
                    // The presence flag comes before the Bundle data, so a null sent by the Proxy
                    // comes back here as null.
                    Bundle appAttributes = _Parcel.readTypedObject(data, Bundle.CREATOR);
                    this.appSelected(client, hostOsType, generatorString, launchString, clientAppType, appAttributes);
                    return true;
                }
                case TRANSACTION_getMySpinClientData: {
                    Bundle _result = this.getMySpinClientData();
                    // Two-way cases write the no-exception header before the result. The Proxy's
                    // readException consumes this header first, so it must precede the payload.
                    reply.writeNoException();
                    // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, which marks the object
                    // as a return value. Arguments are written with 0.
                    _Parcel.writeTypedObject(reply, _result, 1);
                    return true;
                }
                case TRANSACTION_isMySpinClientConnected: {
                    boolean _result = this.isMySpinClientConnected();
                    reply.writeNoException();
                    // The boolean travels as the int 1 or 0, and the Proxy reads any nonzero value
                    // as true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getMySpinLauncherCapabilities: {
                    Bundle _result = this.getMySpinLauncherCapabilities();
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, _result, 1);
                    return true;
                }
                case TRANSACTION_callMethod: {
                    // One-way case: nothing is written to reply, which matches the Proxy passing a
                    // null reply Parcel for this code.
                    int function = data.readInt();
                    Bundle arguments = _Parcel.readTypedObject(data, Bundle.CREATOR);
                    this.callMethod(function, arguments);
                    return true;
                }
                case TRANSACTION_callReturnMethod: {
                    int function = data.readInt();
                    Bundle arguments = _Parcel.readTypedObject(data, Bundle.CREATOR);
                    Bundle _result = this.callReturnMethod(function, arguments);
                    reply.writeNoException();
                    _Parcel.writeTypedObject(reply, _result, 1);
                    return true;
                }
                case TRANSACTION_onAppAttributesChanged: {
                    Bundle attributes = _Parcel.readTypedObject(data, Bundle.CREATOR);
                    this.onAppAttributesChanged(attributes);
                    return true;
                }
            }
            // Codes not in the table fall through to Binder's default handling, which returns
            // false for codes it does not recognise.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMySpinService {
            private IBinder mRemote;

            Proxy(IBinder binder) {
                mRemote = binder;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onFrameDataReady(int displayId, int frameBufferAddress, int frameCounter,
                    int embeddedOscCounter) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(displayId);
                    _data.writeInt(frameBufferAddress);
                    _data.writeInt(frameCounter);
                    _data.writeInt(embeddedOscCounter);
                    // FLAG_ONEWAY together with a null reply means transact returns once the data
                    // is handed to the driver, without waiting for the service.
                    mRemote.transact(TRANSACTION_onFrameDataReady, _data, null, Binder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void appSelected(IMySpinServiceClient client, int hostOsType, String generatorString,
                    String launchString, int clientAppType, Bundle appAttributes) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes client.asBinder(), so the service receives a binder it can call back
                    // through.
                    _data.writeStrongInterface(client);
                    _data.writeInt(hostOsType);
                    _data.writeString(generatorString);
                    _data.writeString(launchString);
                    _data.writeInt(clientAppType);
                    _Parcel.writeTypedObject(_data, appAttributes, 0);
                    mRemote.transact(TRANSACTION_appSelected, _data, null, Binder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public Bundle getMySpinClientData() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Bundle _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes the call synchronous: the calling thread blocks until the
                    // service's onTransact finishes and the reply is filled.
                    mRemote.transact(TRANSACTION_getMySpinClientData, _data, _reply, 0);
                    // Rethrows any exception the service wrote into the reply. It must run before
                    // the result is read, because the exception header sits at the front of the
                    // reply.
                    _reply.readException();
                    _result = _Parcel.readTypedObject(_reply, Bundle.CREATOR);
                } finally {
                    // Both Parcels are recycled even when readException throws. _result is
                    // assigned only on the success path, so a failed call never returns a value.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isMySpinClientConnected() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isMySpinClientConnected, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int counts as true, matching the 1 or 0 the Stub writes.
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public Bundle getMySpinLauncherCapabilities() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Bundle _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getMySpinLauncherCapabilities, _data, _reply, 0);
                    _reply.readException();
                    _result = _Parcel.readTypedObject(_reply, Bundle.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void callMethod(int function, Bundle arguments) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(function);
                    // Arguments use flag 0. Example: a null arguments Bundle is sent as the single
                    // int 0, and the Stub reads it back as null.
                    _Parcel.writeTypedObject(_data, arguments, 0);
                    mRemote.transact(TRANSACTION_callMethod, _data, null, Binder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public Bundle callReturnMethod(int function, Bundle arguments) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Bundle _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(function);
                    _Parcel.writeTypedObject(_data, arguments, 0);
                    mRemote.transact(TRANSACTION_callReturnMethod, _data, _reply, 0);
                    _reply.readException();
                    _result = _Parcel.readTypedObject(_reply, Bundle.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void onAppAttributesChanged(Bundle attributes) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeTypedObject(_data, attributes, 0);
                    mRemote.transact(TRANSACTION_onAppAttributesChanged, _data, null, Binder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Do-nothing implementation. Void methods return at once, queries return null or false, and
     * asBinder returns null because no binder stands behind it.
     */
    public static class Default implements IMySpinService {
        @Override
        public void onFrameDataReady(int displayId, int frameBufferAddress, int frameCounter, int embeddedOscCounter)
                throws RemoteException {
        }

        @Override
        public void appSelected(IMySpinServiceClient client, int hostOsType, String generatorString,
                String launchString, int clientAppType, Bundle appAttributes) throws RemoteException {
        }

        @Override
        public Bundle getMySpinClientData() throws RemoteException {
            return null;
        }

        @Override
        public boolean isMySpinClientConnected() throws RemoteException {
            return false;
        }

        @Override
        public Bundle getMySpinLauncherCapabilities() throws RemoteException {
            return null;
        }

        @Override
        public void callMethod(int function, Bundle arguments) throws RemoteException {
        }

        @Override
        public Bundle callReturnMethod(int function, Bundle arguments) throws RemoteException {
            return null;
        }

        @Override
        public void onAppAttributesChanged(Bundle attributes) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * Encodes a nullable Parcelable as an int flag followed by the object's own data. A value is
     * written as 1 then its fields, and null is written as a lone 0. Reader and writer must be
     * paired on the same field in the same order.
     */
    class _Parcel {
        private static <T> T readTypedObject(Parcel parcel, android.os.Parcelable.Creator<T> c) {
            // Any nonzero flag counts as present. A 0 consumes only the flag and returns null
            // without calling the creator.
            if (parcel.readInt() != 0) {
                return c.createFromParcel(parcel);
            } else {
                return null;
            }
        }

        /**
         * parcelableFlags goes straight to writeToParcel: 0 for call arguments and 1 for return
         * values.
         */
        private static <T extends android.os.Parcelable> void writeTypedObject(Parcel parcel, T value, int parcelableFlags) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }
    }
}
