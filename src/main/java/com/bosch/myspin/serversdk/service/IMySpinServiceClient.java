/*
 * Defines the Binder contract for callbacks from the service to its client. The service holds an
 * IMySpinServiceClient, for example the one that IMySpinService.Stub builds from the binder passed
 * to appSelected. Each call marshals one kind of event into a Parcel: frame requests, connection
 * and restriction changes, touch and motion input, button presses, call state, data bundles or raw
 * byte payloads. Stub on the client side unpacks the Parcel in the same order and dispatches the
 * event to its subclass. Every call is one-way except onMySpinClientDataChanged, which waits for a
 * reply so the sender sees that the client ran it, or sees the client's exception. Default gives
 * empty handlers, and _Parcel encodes nullable Parcelables behind a presence flag.
 */
package com.bosch.myspin.serversdk.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.MotionEvent;

/**
 * Interface for methods available in MySpinServiceClient.
 */
public interface IMySpinServiceClient extends IInterface {

    /**
     * Interface token that every Proxy call writes first and Stub.onTransact verifies. Both sides
     * must use the same string.
     */
    String DESCRIPTOR = "com.bosch.myspin.serversdk.service.IMySpinServiceClient";

    /**
     * @param displayId the display ID requesting the onFrameRequest.
     */
    void onFrameRequest(int displayId) throws RemoteException;

    /**
     * Sent one-way, with the boolean carried as the int 1 or 0.
     */
    void onConnectionStateChanged(boolean state) throws RemoteException;

    /**
     * The only two-way method in this interface. The caller blocks until the client's
     * implementation returns and the reply arrives. Either Bundle may be null.
     */
    void onMySpinClientDataChanged(Bundle clientData, Bundle launcherCapabilities) throws RemoteException;

    /**
     * The four arrays travel as independent int arrays, each with its own length prefix. A null
     * array is sent as length -1 and read back as null. count is a separate int that neither side
     * compares with the array lengths, so a receiver that indexes up to count relies on the sender
     * keeping them consistent.
     */
    void onTouchEvent(int[] xPixelCoordinates, int[] yPixelCoordinates, int[] timestamps, int[] pointerIds, int count)
            throws RemoteException;

    void onBackButtonPressed() throws RemoteException;

    void onMenuButtonPressed() throws RemoteException;

    void onPhoneCallStateChanged(int state) throws RemoteException;

    void onRestrictionDidUpdate(boolean restricted) throws RemoteException;

    /**
     * In-process calls reach the Stub with the caller's own MotionEvent. Calls from another
     * process deliver an event rebuilt by MotionEvent.CREATOR. A null event is encoded as a 0 flag
     * and arrives as null.
     */
    void dispatchMotionEvent(MotionEvent motionEvent) throws RemoteException;

    /**
     * datatype selects how the receiver reads the payload. The bytes pass through without being
     * interpreted by either side of this class.
     */
    void onOemDataReceived(int datatype, byte[] data) throws RemoteException;

    void postIviInfo(Bundle iviInfo) throws RemoteException;

    /** Local-side IPC implementation stub class. */
    abstract class Stub extends Binder implements IMySpinServiceClient {
        /**
         * Each code is an offset from FIRST_CALL_TRANSACTION. The Proxy and onTransact share this
         * one table, so changing a value changes which method that code reaches on both ends.
         */
        static final int TRANSACTION_onFrameRequest = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onConnectionStateChanged = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onMySpinClientDataChanged = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onTouchEvent = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onBackButtonPressed = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_onMenuButtonPressed = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_onPhoneCallStateChanged = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_onRestrictionDidUpdate = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_dispatchMotionEvent = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_onOemDataReceived = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_postIviInfo = (IBinder.FIRST_CALL_TRANSACTION + 10);

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface find this object, so
            // in-process callers get it without a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, or the local object when the binder belongs to an
         * in-process implementation. Otherwise it returns a new Proxy on each call.
         */
        public static IMySpinServiceClient asInterface(IBinder binder) {
            if ((binder == null)) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IMySpinServiceClient))) {
                return ((IMySpinServiceClient) iin);
            }
            return new IMySpinServiceClient.Stub.Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            // Only user-defined call codes carry the token, and enforceInterface throws if it does
            // not match DESCRIPTOR.
            if ((code >= IBinder.FIRST_CALL_TRANSACTION) && (code <= IBinder.LAST_CALL_TRANSACTION)) {
                data.enforceInterface(descriptor);
            }

            // Answers the framework's descriptor query without touching the subclass.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }

            switch (code) {
                case TRANSACTION_onFrameRequest: {
                    int displayId = data.readInt();
                    this.onFrameRequest(displayId);
                    return true;
                }
                case TRANSACTION_onConnectionStateChanged: {
                    boolean state;
                    // Any nonzero int becomes true, matching the 1 or 0 the Proxy writes.
                    state = (0 != data.readInt());
                    this.onConnectionStateChanged(state);
                    return true;
                }
                case TRANSACTION_onMySpinClientDataChanged: {
                    // The two Bundles are read in the order the Proxy wrote them, each behind its
                    // own presence flag. A null clientData therefore still leaves
                    // launcherCapabilities readable.
                    Bundle clientData = _Parcel.readTypedObject(data, Bundle.CREATOR);
                    Bundle launcherCapabilities = _Parcel.readTypedObject(data, Bundle.CREATOR);
                    this.onMySpinClientDataChanged(clientData, launcherCapabilities);
                    // The only case here that writes a reply, matching the only Proxy method that
                    // passes a reply Parcel and calls readException.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onTouchEvent: {
                    // Read order x, y, timestamps, pointer ids, then count, exactly as the Proxy
                    // writes them. createIntArray reads the length prefix and returns null for -1.
                    int[] xPixelCoordinates = data.createIntArray();
                    int[] yPixelCoordinates = data.createIntArray();
                    int[] timestamps = data.createIntArray();
                    int[] pointerIds = data.createIntArray();
                    int pointerCount = data.readInt();
                    this.onTouchEvent(xPixelCoordinates, yPixelCoordinates, timestamps, pointerIds, pointerCount);
                    return true;
                }
                case TRANSACTION_onBackButtonPressed: {
                    this.onBackButtonPressed();
                    return true;
                }
                case TRANSACTION_onMenuButtonPressed: {
                    this.onMenuButtonPressed();
                    return true;
                }
                case TRANSACTION_onPhoneCallStateChanged: {
                    int state = data.readInt();
                    this.onPhoneCallStateChanged(state);
                    return true;
                }
                case TRANSACTION_onRestrictionDidUpdate: {
                    boolean restricted;
                    // Same 1-or-0 boolean encoding as the connection state.
                    restricted = (0 != data.readInt());
                    this.onRestrictionDidUpdate(restricted);
                    return true;
                }
                case TRANSACTION_dispatchMotionEvent: {
                    // MotionEvent.CREATOR rebuilds the event from the Parcel after the presence
                    // flag.
                    MotionEvent motionEvent = _Parcel.readTypedObject(data, MotionEvent.CREATOR);
                    this.dispatchMotionEvent(motionEvent);
                    return true;
                }
                case TRANSACTION_onOemDataReceived: {
                    int datatype = data.readInt();
                    // The local variable is named dataArr because the name data is already taken
                    // by the incoming Parcel. createByteArray returns null when the sender passed
                    // null.
                    byte[] dataArr = data.createByteArray();
                    this.onOemDataReceived(datatype, dataArr);
                    return true;
                }
                case TRANSACTION_postIviInfo: {
                    Bundle iviInfo = _Parcel.readTypedObject(data, Bundle.CREATOR);
                    this.postIviInfo(iviInfo);
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling, which returns false for
            // codes it does not recognise.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMySpinServiceClient {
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
            public void onFrameRequest(int displayId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(displayId);
                    // One-way with a null reply: the call returns without waiting for the client
                    // to handle the frame request.
                    mRemote.transact(TRANSACTION_onFrameRequest, _data, null, Binder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onConnectionStateChanged(boolean state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The boolean is written as 1 or 0 because it is sent as a plain int.
                    _data.writeInt(state ? 1 : 0);
                    mRemote.transact(TRANSACTION_onConnectionStateChanged, _data, null, Binder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onMySpinClientDataChanged(Bundle clientData, Bundle launcherCapabilities) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Each Bundle gets its own flag. Example: a null clientData followed by a
                    // non-null launcherCapabilities writes 0, then 1 and the Bundle data.
                    _Parcel.writeTypedObject(_data, clientData, 0);
                    _Parcel.writeTypedObject(_data, launcherCapabilities, 0);
                    // Flag 0 makes this call synchronous, so the calling thread waits until the
                    // client's onMySpinClientDataChanged has returned.
                    mRemote.transact(TRANSACTION_onMySpinClientDataChanged, _data, _reply, 0);
                    // Rethrows an exception that the client's Binder framework wrote into the
                    // reply. Nothing else is read, since the method returns void.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onTouchEvent(int[] xPixelCoordinates, int[] yPixelCoordinates, int[] timestamps, int[] pointerIds,
                    int pointerCount) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Each array is written with its length first, or -1 for null, so the Stub can
                    // rebuild arrays of different lengths independently.
                    _data.writeIntArray(xPixelCoordinates);
                    _data.writeIntArray(yPixelCoordinates);
                    _data.writeIntArray(timestamps);
                    _data.writeIntArray(pointerIds);
                    // pointerCount goes last, after all four arrays, matching the Stub's read
                    // order.
                    _data.writeInt(pointerCount);
                    mRemote.transact(TRANSACTION_onTouchEvent, _data, null, Binder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onBackButtonPressed() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The Parcel carries only the interface token, because the transaction code
                    // alone identifies the event.
                    mRemote.transact(TRANSACTION_onBackButtonPressed, _data, null, Binder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onMenuButtonPressed() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onMenuButtonPressed, _data, null, Binder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onPhoneCallStateChanged(int state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The call state is passed as a plain int that neither side interprets.
                    _data.writeInt(state);
                    mRemote.transact(TRANSACTION_onPhoneCallStateChanged, _data, null, Binder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onRestrictionDidUpdate(boolean restricted) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(restricted ? 1 : 0);
                    mRemote.transact(TRANSACTION_onRestrictionDidUpdate, _data, null, Binder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void dispatchMotionEvent(MotionEvent motionEvent) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // MotionEvent is written with flag 0 behind a presence flag. A null event
                    // becomes the single int 0.
                    _Parcel.writeTypedObject(_data, motionEvent, 0);
                    mRemote.transact(TRANSACTION_dispatchMotionEvent, _data, null, Binder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onOemDataReceived(int datatype, byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(datatype);
                    // Writes the length followed by the bytes. A null array becomes -1 and is read
                    // back as null.
                    _data.writeByteArray(data);
                    mRemote.transact(TRANSACTION_onOemDataReceived, _data, null, Binder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void postIviInfo(Bundle iviInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null iviInfo is sent as a lone 0 flag and reaches postIviInfo as null.
                    _Parcel.writeTypedObject(_data, iviInfo, 0);
                    mRemote.transact(TRANSACTION_postIviInfo, _data, null, Binder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

        }
    }

    /**
     * Empty implementation in which every callback returns at once. asBinder returns null because
     * no binder stands behind it.
     */
    public static class Default implements IMySpinServiceClient {
        @Override
        public void onFrameRequest(int displayId) throws RemoteException {
        }

        @Override
        public void onConnectionStateChanged(boolean state) throws RemoteException {
        }

        @Override
        public void onMySpinClientDataChanged(Bundle clientData, Bundle launcherCapabilities) throws RemoteException {
        }

        @Override
        public void onTouchEvent(int[] xPixelCoordinates, int[] yPixelCoordinates, int[] timestamps, int[] pointerIds,
                int pointerCount) throws RemoteException {
        }

        @Override
        public void onBackButtonPressed() throws RemoteException {
        }

        @Override
        public void onMenuButtonPressed() throws RemoteException {
        }

        @Override
        public void onPhoneCallStateChanged(int state) throws RemoteException {
        }

        @Override
        public void onRestrictionDidUpdate(boolean restricted) throws RemoteException {
        }

        @Override
        public void dispatchMotionEvent(MotionEvent motionEvent) throws RemoteException {
        }

        @Override
        public void onOemDataReceived(int type, byte[] data) throws RemoteException {
        }

        @Override
        public void postIviInfo(Bundle iviInfo) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * Nullable Parcelable encoding shared by Stub and Proxy in this interface. It writes the int
     * flag 1 followed by the object, or 0 for null. Reads must mirror the writes one for one.
     */
    class _Parcel {
        private static <T> T readTypedObject(Parcel parcel, android.os.Parcelable.Creator<T> c) {
            // Any nonzero flag means an object follows. A 0 consumes only the flag and returns
            // null.
            if (parcel.readInt() != 0) {
                return c.createFromParcel(parcel);
            } else {
                return null;
            }
        }

        /**
         * parcelableFlags is passed unchanged to writeToParcel. Every caller in this interface
         * passes 0, since all Parcelables here are call arguments.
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
