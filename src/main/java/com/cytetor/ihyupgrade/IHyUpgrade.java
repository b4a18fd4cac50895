/*
 * Lets one process ask another, over Binder, to start an upgrade with a callback listener and to
 * apply a named file. Callers go through asInterface. It returns the local object when the
 * implementation lives in the same process, and otherwise a Proxy that packs the arguments into a
 * Parcel and calls transact. On the receiving side, onTransact reads the arguments in the same
 * order and calls the subclass's startUpgrade or doUpgrade. Both processes must share the
 * descriptor and the transaction codes.
 */
package com.cytetor.ihyupgrade;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHyUpgrade extends IInterface
{
    /** Local-side IPC implementation stub class. */
    static abstract class Stub extends Binder implements IHyUpgrade
    {
        /**
         * Every Proxy call writes this string as its interface token, and enforceInterface checks
         * it in onTransact. It is also the key that queryLocalInterface looks up.
         */
        private static final String DESCRIPTOR = "com.cytetor.ihyupgrade.IHyUpgrade";

        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            // Registering this object under the descriptor is what lets asInterface find it
            // through queryLocalInterface when the caller shares the process, so no parceling
            // happens.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.cytetor.ihyupgrade.IHyUpgrade interface,
         * generating a proxy if needed.
         */
        public static IHyUpgrade asInterface(IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            // Only a Binder in this process that attached this descriptor gives a non-null result.
            // A remote binder yields null here and falls through to a new Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IHyUpgrade))) {
                return ((IHyUpgrade)iin);
            }
            return new IHyUpgrade.Stub.Proxy(obj);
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
                case TRANSACTION_startUpgrade:
                {
                    // Throws SecurityException when the caller's token differs from this
                    // descriptor, before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    IHyUpgradeListener _arg0;
                    // The listener arrives as a binder. A null binder gives a null listener, and a
                    // remote one becomes a listener proxy that the implementation can call back
                    // through.
                    _arg0 = IHyUpgradeListener.Stub.asInterface(data.readStrongBinder());
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    java.lang.String _arg2;
                    _arg2 = data.readString();
                    boolean _result = this.startUpgrade(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    // Booleans travel as an int, 1 or 0, and the Proxy reads any non-zero value as
                    // true.
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_doUpgrade:
                {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    boolean _result = this.doUpgrade(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IHyUpgrade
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

            @Override public boolean startUpgrade(IHyUpgradeListener lis, String curVersion, String platVer) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    // The writes must follow the read order in onTransact: token, listener binder,
                    // then the two strings. Swapping the strings would silently swap curVersion
                    // and platVer on the other side.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((lis!=null))?(lis.asBinder()):(null)));
                    _data.writeString(curVersion);
                    _data.writeString(platVer);
                    // A flags value of 0 makes this a blocking call that waits for the reply
                    // Parcel. readException then rethrows any exception the implementation
                    // reported.
                    mRemote.transact(Stub.TRANSACTION_startUpgrade, _data, _reply, 0);
                    _reply.readException();
                    _result = (0!=_reply.readInt());
                }
                finally {
                    // Both Parcels go back to the pool in finally, so they are released even when
                    // transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override public boolean doUpgrade(String fileName) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(fileName);
                    mRemote.transact(Stub.TRANSACTION_doUpgrade, _data, _reply, 0);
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
         * Codes are assigned by position from FIRST_CALL_TRANSACTION. Reordering or inserting
         * methods renumbers them, and both processes must then agree on the new numbers.
         */
        static final int TRANSACTION_startUpgrade = (IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_doUpgrade = (IBinder.FIRST_CALL_TRANSACTION + 1);
    }

    boolean startUpgrade(IHyUpgradeListener lis, String curVersion, String platVer) throws RemoteException;

    boolean doUpgrade(String fileName) throws RemoteException;
}
