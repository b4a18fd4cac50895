/*
 * Carries upgrade progress from the side running the upgrade back to a listener, possibly in
 * another process, through Binder. Three callbacks report a new firmware version, download
 * progress as two int sizes, and readiness, and each returns a boolean to the caller. asInterface
 * picks either the local Stub subclass or a Proxy. The Proxy packs the arguments into a Parcel and
 * blocks in transact until the listener side's onTransact unpacks them in the same order, runs the
 * callback and writes the result back.
 */
package com.cytetor.ihyupgrade;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHyUpgradeListener extends IInterface
{
    /** Local-side IPC implementation stub class. */
    static abstract class Stub extends Binder implements IHyUpgradeListener
    {
        /**
         * This descriptor differs from the upgrade interface's, so enforceInterface rejects a call
         * meant for the other interface and asInterface never returns the wrong local object.
         */
        private static final String DESCRIPTOR = "com.cytetor.ihyupgrade.IHyUpgradeListener";

        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            // Attaching here makes queryLocalInterface return this object when the upgrade side
            // shares the process, so the callbacks then run as direct method calls.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.cytetor.ihyupgrade.IHyUpgradeListener interface,
         * generating a proxy if needed.
         */
        public static IHyUpgradeListener asInterface(IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IHyUpgradeListener))) {
                return ((IHyUpgradeListener)iin);
            }
            // Each call with a remote binder creates a new Proxy around the same binder. Two such
            // proxies are different objects, but asBinder returns the same binder for both.
            return new IHyUpgradeListener.Stub.Proxy(obj);
        }

        @Override public IBinder asBinder()
        {
            return this;
        }

        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onNewFirmware:
                {
                    // The token is checked before either string is read, so a mismatched caller
                    // fails with SecurityException and the callback is not invoked.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    boolean _result = this.onNewFirmware(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_onFrimwareDownloading:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    // Reads downloadSize and then totalSize, matching the Proxy's write order. The
                    // values pass through unchanged, so any range checks or progress arithmetic
                    // belong to the implementation.
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    boolean _result = this.onFrimwareDownloading(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_onFirmwareReady:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // No arguments follow the token for this call; only the result is written
                    // back.
                    boolean _result = this.onFirmwareReady();
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IHyUpgradeListener
        {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override public boolean onNewFirmware(String curVersion, String newVersion) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(curVersion);
                    _data.writeString(newVersion);
                    mRemote.transact(Stub.TRANSACTION_onNewFirmware, _data, _reply, 0);
                    // The reply starts with the exception header, so readException must come
                    // before readInt. It rethrows whatever the listener reported.
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                }
                finally {
                    // The Parcels are returned to the pool in finally, so nothing leaks when the
                    // remote side throws or dies.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override public boolean onFrimwareDownloading(int downloadSize, int totalSize) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(downloadSize);
                    _data.writeInt(totalSize);
                    // The ints are matched by position on the Stub side, so reversing these writes
                    // would report the downloaded and total sizes swapped.
                    mRemote.transact(Stub.TRANSACTION_onFrimwareDownloading, _data, _reply, 0);
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override public boolean onFirmwareReady() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onFirmwareReady, _data, _reply, 0);
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * Codes are FIRST_CALL_TRANSACTION plus 0, 1 and 2, in declaration order. onTransact and
         * each Proxy method use these constants, so a renumbering must reach both processes.
         */
        static final int TRANSACTION_onNewFirmware = (IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_onFrimwareDownloading = (IBinder.FIRST_CALL_TRANSACTION + 1);

        static final int TRANSACTION_onFirmwareReady = (IBinder.FIRST_CALL_TRANSACTION + 2);
    }

    boolean onNewFirmware(String curVersion, String newVersion) throws RemoteException;

    boolean onFrimwareDownloading(int downloadSize, int totalSize) throws RemoteException;

    boolean onFirmwareReady() throws RemoteException;
}
