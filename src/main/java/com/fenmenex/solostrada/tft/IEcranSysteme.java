/*
 * Binder contract of the virtual display that the helper process drives for the app, written by hand
 * in the form aidl generates. EcranSystemeService extends Stub inside the worker; CarteRepliquee wraps
 * IServeur.ecran() with Stub.asInterface. Each call travels as a Parcel under its transaction code.
 * A server older than the caller does not know a newer code: its reply stays empty, so a String result
 * reads as null, which the callers take for "older server".
 */
package com.fenmenex.solostrada.tft;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Surface;

/**
 * L'écran virtuel du serveur : création, densité, lancements, touches et lecture des boutons.
 * Un résultat texte null vient d'un serveur d'avant qui ne connaît pas l'appel.
 */
public interface IEcranSysteme extends IInterface {

    /** Jeton d'interface écrit en tête de chaque transaction. */
    String DESCRIPTOR = "com.fenmenex.solostrada.tft.IEcranSysteme";

    /**
     * Crée l'écran virtuel sur {@code surface}, de confiance avec {@code confiance} ; rend son id,
     * négatif en cas d'échec.
     */
    int creer(Surface surface, int largeur, int hauteur, int dpi, boolean confiance) throws RemoteException;

    /** État de l'écran, en une ligne lisible. */
    String etat() throws RemoteException;

    /** Change la taille et la densité de l'écran en direct. */
    String densite(int largeur, int hauteur, int dpi) throws RemoteException;

    /** Passe l'écran sur une nouvelle surface, à une nouvelle taille. */
    String redimensionner(Surface surface, int largeur, int hauteur, int dpi) throws RemoteException;

    /** Options de l'écran : 1 le rend public, pour la sélection par SoloStrada. */
    void drapeaux(int drapeaux) throws RemoteException;

    /** Lance le composant (forme {@code paquet/classe}) sur l'écran. */
    String lancer(String composant) throws RemoteException;

    /** Ouvre {@code uri} dans {@code paquet}, sur l'écran. */
    String lancerUri(String paquet, String uri) throws RemoteException;

    /** Écran où se trouve la tâche de {@code paquet}, négatif sans tâche. */
    int ecranDe(String paquet) throws RemoteException;

    /** Amène sur l'écran la fenêtre de {@code paquet/activite}. */
    String amener(String paquet, String activite) throws RemoteException;

    /** Renvoie sur le téléphone la fenêtre de {@code paquet/activite}. */
    String retirer(String paquet, String activite) throws RemoteException;

    /** Injecte l'appui d'une touche sur l'écran. */
    void touche(int code) throws RemoteException;

    /** Injecte un appui court en (x, y). */
    String toucher(float x, float y) throws RemoteException;

    /** Injecte une touche directement, sans passer par la file de l'appli. */
    String toucheDirecte(int code) throws RemoteException;

    /** Injecte un glissé de (x1, y1) à (x2, y2) en {@code dureeMs}. */
    String glisser(float x1, float y1, float x2, float y2, int dureeMs) throws RemoteException;

    /** Fenêtres et boutons touchables de l'écran : « ok », puis une ligne par cadre. */
    String boutons() throws RemoteException;

    /** Renvoie les fenêtres des paquets autres que {@code gardes} (séparés par des virgules). */
    String renvoyer(String gardes) throws RemoteException;

    /** Libère l'écran virtuel. */
    void detruire() throws RemoteException;

    /** Côté serveur : reçoit les transactions et appelle les méthodes de la sous-classe. */
    abstract class Stub extends Binder implements IEcranSysteme {
        static final int TRANSACTION_creer = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_etat = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_densite = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_redimensionner = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_drapeaux = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_lancer = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_lancerUri = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_ecranDe = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_amener = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_retirer = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_touche = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_toucher = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_toucheDirecte = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_glisser = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_boutons = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_renvoyer = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_detruire = IBinder.FIRST_CALL_TRANSACTION + 16;

        /** Marque d'une méthode sans résultat. */
        private static final Object RIEN = new Object();

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** L'objet lui-même dans le même processus, sinon un mandataire ; null pour null. */
        public static IEcranSysteme asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IEcranSysteme) return (IEcranSysteme) local;
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** Une surface écrite derrière son drapeau de présence. */
        static Surface surface(Parcel p) {
            return p.readInt() != 0 ? Surface.CREATOR.createFromParcel(p) : null;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_creer || code > TRANSACTION_detruire) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // Arguments are read left to right, in the order the Proxy wrote them.
            Object r = RIEN;
            switch (code) {
                case TRANSACTION_creer:
                    r = creer(surface(data), data.readInt(), data.readInt(), data.readInt(), data.readInt() != 0);
                    break;
                case TRANSACTION_etat: r = etat(); break;
                case TRANSACTION_densite: r = densite(data.readInt(), data.readInt(), data.readInt()); break;
                case TRANSACTION_redimensionner:
                    r = redimensionner(surface(data), data.readInt(), data.readInt(), data.readInt());
                    break;
                case TRANSACTION_drapeaux: drapeaux(data.readInt()); break;
                case TRANSACTION_lancer: r = lancer(data.readString()); break;
                case TRANSACTION_lancerUri: r = lancerUri(data.readString(), data.readString()); break;
                case TRANSACTION_ecranDe: r = ecranDe(data.readString()); break;
                case TRANSACTION_amener: r = amener(data.readString(), data.readString()); break;
                case TRANSACTION_retirer: r = retirer(data.readString(), data.readString()); break;
                case TRANSACTION_touche: touche(data.readInt()); break;
                case TRANSACTION_toucher: r = toucher(data.readFloat(), data.readFloat()); break;
                case TRANSACTION_toucheDirecte: r = toucheDirecte(data.readInt()); break;
                case TRANSACTION_glisser:
                    r = glisser(data.readFloat(), data.readFloat(), data.readFloat(), data.readFloat(), data.readInt());
                    break;
                case TRANSACTION_boutons: r = boutons(); break;
                case TRANSACTION_renvoyer: r = renvoyer(data.readString()); break;
                default: detruire(); break;
            }
            reply.writeNoException();
            if (r instanceof Integer) reply.writeInt((Integer) r);
            else if (r != RIEN) reply.writeString((String) r);
            return true;
        }

        /** Côté appli : écrit chaque appel dans un Parcel pour le binder distant. */
        private static class Proxy implements IEcranSysteme {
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

            private static void ecrire(Parcel d, Surface s) {
                if (s == null) {
                    d.writeInt(0);
                } else {
                    d.writeInt(1);
                    s.writeToParcel(d, 0);
                }
            }

            /** Envoie {@code d} ; rend la réponse, exception vérifiée (à recycler). */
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

            private String texte(int code, Parcel d) throws RemoteException {
                Parcel r = envoyer(code, d);
                try { return r.readString(); } finally { r.recycle(); }
            }

            private int entier(int code, Parcel d) throws RemoteException {
                Parcel r = envoyer(code, d);
                try { return r.readInt(); } finally { r.recycle(); }
            }

            @Override
            public int creer(Surface surface, int largeur, int hauteur, int dpi, boolean confiance)
                    throws RemoteException {
                Parcel d = appel();
                ecrire(d, surface);
                d.writeInt(largeur);
                d.writeInt(hauteur);
                d.writeInt(dpi);
                d.writeInt(confiance ? 1 : 0);
                return entier(TRANSACTION_creer, d);
            }

            @Override
            public String etat() throws RemoteException {
                return texte(TRANSACTION_etat, appel());
            }

            @Override
            public String densite(int largeur, int hauteur, int dpi) throws RemoteException {
                Parcel d = appel();
                d.writeInt(largeur);
                d.writeInt(hauteur);
                d.writeInt(dpi);
                return texte(TRANSACTION_densite, d);
            }

            @Override
            public String redimensionner(Surface surface, int largeur, int hauteur, int dpi) throws RemoteException {
                Parcel d = appel();
                ecrire(d, surface);
                d.writeInt(largeur);
                d.writeInt(hauteur);
                d.writeInt(dpi);
                return texte(TRANSACTION_redimensionner, d);
            }

            @Override
            public void drapeaux(int drapeaux) throws RemoteException {
                Parcel d = appel();
                d.writeInt(drapeaux);
                envoyer(TRANSACTION_drapeaux, d).recycle();
            }

            @Override
            public String lancer(String composant) throws RemoteException {
                Parcel d = appel();
                d.writeString(composant);
                return texte(TRANSACTION_lancer, d);
            }

            @Override
            public String lancerUri(String paquet, String uri) throws RemoteException {
                Parcel d = appel();
                d.writeString(paquet);
                d.writeString(uri);
                return texte(TRANSACTION_lancerUri, d);
            }

            @Override
            public int ecranDe(String paquet) throws RemoteException {
                Parcel d = appel();
                d.writeString(paquet);
                return entier(TRANSACTION_ecranDe, d);
            }

            @Override
            public String amener(String paquet, String activite) throws RemoteException {
                Parcel d = appel();
                d.writeString(paquet);
                d.writeString(activite);
                return texte(TRANSACTION_amener, d);
            }

            @Override
            public String retirer(String paquet, String activite) throws RemoteException {
                Parcel d = appel();
                d.writeString(paquet);
                d.writeString(activite);
                return texte(TRANSACTION_retirer, d);
            }

            @Override
            public void touche(int code) throws RemoteException {
                Parcel d = appel();
                d.writeInt(code);
                envoyer(TRANSACTION_touche, d).recycle();
            }

            @Override
            public String toucher(float x, float y) throws RemoteException {
                Parcel d = appel();
                d.writeFloat(x);
                d.writeFloat(y);
                return texte(TRANSACTION_toucher, d);
            }

            @Override
            public String toucheDirecte(int code) throws RemoteException {
                Parcel d = appel();
                d.writeInt(code);
                return texte(TRANSACTION_toucheDirecte, d);
            }

            @Override
            public String glisser(float x1, float y1, float x2, float y2, int dureeMs) throws RemoteException {
                Parcel d = appel();
                d.writeFloat(x1);
                d.writeFloat(y1);
                d.writeFloat(x2);
                d.writeFloat(y2);
                d.writeInt(dureeMs);
                return texte(TRANSACTION_glisser, d);
            }

            @Override
            public String boutons() throws RemoteException {
                return texte(TRANSACTION_boutons, appel());
            }

            @Override
            public String renvoyer(String gardes) throws RemoteException {
                Parcel d = appel();
                d.writeString(gardes);
                return texte(TRANSACTION_renvoyer, d);
            }

            @Override
            public void detruire() throws RemoteException {
                envoyer(TRANSACTION_detruire, appel()).recycle();
            }
        }
    }
}
