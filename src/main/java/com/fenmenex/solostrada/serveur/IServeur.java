/*
 * Binder contract between the app and the helper process's services worker, written by hand in the
 * form aidl generates. The worker's ServeurBinder extends Stub; the app gets the binder through the
 * content provider and wraps it with Stub.asInterface, which returns the object itself in the same
 * process and a Proxy otherwise. The Proxy writes each call into a Parcel under its transaction code
 * and Stub.onTransact reads it back in the same order. quitter is one-way, since the worker exits
 * while answering it.
 */
package com.fenmenex.solostrada.serveur;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Les services du serveur : écran, audio, relevés radio, et la vie de l'ouvrier.
 */
public interface IServeur extends IInterface {

    /** Jeton d'interface écrit en tête de chaque transaction. */
    String DESCRIPTOR = "com.fenmenex.solostrada.serveur.IServeur";

    /** Version du serveur, la même que celle du ping. */
    int version() throws RemoteException;

    /** Le binder {@code IEcranSysteme} de l'écran virtuel. */
    IBinder ecran() throws RemoteException;

    /** Le binder du service audio. */
    IBinder audio() throws RemoteException;

    /** Relevé radio (Wi-Fi, Bluetooth) en paires `clé=valeur`. */
    String radio(int frequence) throws RemoteException;

    /** Instantané des compteurs de l'interface réseau, en paires `clé=valeur`. */
    String instantane(String interfaceReseau) throws RemoteException;

    /** L'appli s'attache : l'ouvrier meurt avec {@code temoin}. */
    void attacher(IBinder temoin) throws RemoteException;

    /** L'appli rend les services : l'ouvrier s'arrête. */
    void quitter() throws RemoteException;

    /** Côté serveur : reçoit les transactions et appelle les méthodes de la sous-classe. */
    abstract class Stub extends Binder implements IServeur {
        static final int TRANSACTION_version = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_ecran = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_audio = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_radio = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_instantane = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_attacher = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_quitter = IBinder.FIRST_CALL_TRANSACTION + 6;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** L'objet lui-même dans le même processus, sinon un mandataire ; null pour null. */
        public static IServeur asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IServeur) return (IServeur) local;
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_version || code > TRANSACTION_quitter) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_version: {
                    int r = version();
                    reply.writeNoException();
                    reply.writeInt(r);
                    return true;
                }
                case TRANSACTION_ecran: {
                    IBinder r = ecran();
                    reply.writeNoException();
                    reply.writeStrongBinder(r);
                    return true;
                }
                case TRANSACTION_audio: {
                    IBinder r = audio();
                    reply.writeNoException();
                    reply.writeStrongBinder(r);
                    return true;
                }
                case TRANSACTION_radio: {
                    String r = radio(data.readInt());
                    reply.writeNoException();
                    reply.writeString(r);
                    return true;
                }
                case TRANSACTION_instantane: {
                    String r = instantane(data.readString());
                    reply.writeNoException();
                    reply.writeString(r);
                    return true;
                }
                case TRANSACTION_attacher: {
                    attacher(data.readStrongBinder());
                    reply.writeNoException();
                    return true;
                }
                default: {
                    quitter();
                    return true;
                }
            }
        }

        /** Côté appli : écrit chaque appel dans un Parcel pour le binder distant. */
        private static class Proxy implements IServeur {
            private final IBinder distant;

            Proxy(IBinder binder) {
                distant = binder;
            }

            @Override
            public IBinder asBinder() {
                return distant;
            }

            /** Un Parcel d'appel, le jeton d'interface déjà écrit. */
            private static Parcel appel() {
                Parcel d = Parcel.obtain();
                d.writeInterfaceToken(DESCRIPTOR);
                return d;
            }

            /** Envoie {@code d}, vérifie l'exception de la réponse et la rend (à recycler). */
            private Parcel envoyer(int code, Parcel d) throws RemoteException {
                Parcel r = Parcel.obtain();
                try {
                    distant.transact(code, d, r, 0);
                    r.readException();
                    return r;
                } catch (RuntimeException | RemoteException e) {
                    r.recycle();
                    throw e;
                } finally {
                    d.recycle();
                }
            }

            @Override
            public int version() throws RemoteException {
                Parcel r = envoyer(TRANSACTION_version, appel());
                try { return r.readInt(); } finally { r.recycle(); }
            }

            @Override
            public IBinder ecran() throws RemoteException {
                Parcel r = envoyer(TRANSACTION_ecran, appel());
                try { return r.readStrongBinder(); } finally { r.recycle(); }
            }

            @Override
            public IBinder audio() throws RemoteException {
                Parcel r = envoyer(TRANSACTION_audio, appel());
                try { return r.readStrongBinder(); } finally { r.recycle(); }
            }

            @Override
            public String radio(int frequence) throws RemoteException {
                Parcel d = appel();
                d.writeInt(frequence);
                Parcel r = envoyer(TRANSACTION_radio, d);
                try { return r.readString(); } finally { r.recycle(); }
            }

            @Override
            public String instantane(String interfaceReseau) throws RemoteException {
                Parcel d = appel();
                d.writeString(interfaceReseau);
                Parcel r = envoyer(TRANSACTION_instantane, d);
                try { return r.readString(); } finally { r.recycle(); }
            }

            @Override
            public void attacher(IBinder temoin) throws RemoteException {
                Parcel d = appel();
                d.writeStrongBinder(temoin);
                envoyer(TRANSACTION_attacher, d).recycle();
            }

            @Override
            public void quitter() throws RemoteException {
                Parcel d = appel();
                try {
                    distant.transact(TRANSACTION_quitter, d, null, IBinder.FLAG_ONEWAY);
                } finally {
                    d.recycle();
                }
            }
        }
    }
}
