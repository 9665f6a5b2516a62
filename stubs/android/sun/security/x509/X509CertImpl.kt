/*
 * Stand-in for the android.sun.security.x509 classes (Android's copy of the JDK's internal X.509
 * classes, which no registry serves) that AdbMaison uses to make its self-signed certificate. Each
 * field class only carries its value; X509CertInfo gathers them under their names, and
 * X509CertImpl.sign hands them on to BouncyCastle's certificate builder and JCA signer (bcpkix),
 * which build and sign the DER certificate.
 */
package android.sun.security.x509

import java.math.BigInteger
import java.security.PrivateKey
import java.security.PublicKey
import java.security.cert.CertificateException
import java.util.Date
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.cert.X509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/** Nom distinctif X.500, tel que « CN=SoloStrada ». */
class X500Name(nom: String) {
    internal val nom = org.bouncycastle.asn1.x500.X500Name(nom)
}

/** Algorithme de signature, désigné par son nom JCA. */
class AlgorithmId private constructor(internal val nom: String) {
    companion object {
        /** L'algorithme de ce nom, tel que « SHA512withRSA ». */
        fun get(nom: String) = AlgorithmId(nom)
    }
}

/** Version du certificat ; le constructeur de BouncyCastle fait toujours une v3. */
class CertificateVersion(@Suppress("unused") private val version: Int) {
    companion object {
        /** Valeur codée de la version 3. */
        const val V3 = 2
    }
}

/** Numéro de série du certificat. */
class CertificateSerialNumber(internal val numero: Int)

/** Algorithme de signature annoncé dans le certificat. */
class CertificateAlgorithmId(internal val algorithme: AlgorithmId)

/** Sujet du certificat. */
class CertificateSubjectName(internal val nom: X500Name)

/** Émetteur du certificat. */
class CertificateIssuerName(internal val nom: X500Name)

/** Clé publique certifiée. */
class CertificateX509Key(internal val cle: PublicKey)

/** Période de validité du certificat. */
class CertificateValidity(internal val debut: Date, internal val fin: Date)

/** Les champs d'un certificat à signer, rangés sous leur nom. */
class X509CertInfo {
    internal val champs = HashMap<String, Any>()

    /** Pose le champ [nom]. */
    fun set(nom: String, valeur: Any) { champs[nom] = valeur }

    /** Lit le champ [nom], qui doit avoir été posé avec le bon type. */
    internal inline fun <reified T> champ(nom: String): T =
        champs[nom] as? T ?: throw CertificateException("champ $nom absent")

    companion object {
        const val VERSION = "version"
        const val SERIAL_NUMBER = "serialNumber"
        const val ALGORITHM_ID = "algorithmID"
        const val SUBJECT = "subject"
        const val KEY = "key"
        const val VALIDITY = "validity"
        const val ISSUER = "issuer"
    }
}

/** Certificat X.509 construit à partir de [info] et signé par [sign]. */
class X509CertImpl(private val info: X509CertInfo) {

    /** Le certificat signé, en DER ; vide avant [sign]. */
    var encoded = ByteArray(0)
        private set

    /** Signe le certificat avec [cle] par l'algorithme [algorithme]. */
    fun sign(cle: PrivateKey, algorithme: String) {
        val validite = info.champ<CertificateValidity>(X509CertInfo.VALIDITY)
        val constructeur = X509v3CertificateBuilder(
            info.champ<CertificateIssuerName>(X509CertInfo.ISSUER).nom.nom,
            BigInteger.valueOf(info.champ<CertificateSerialNumber>(X509CertInfo.SERIAL_NUMBER).numero.toLong()),
            validite.debut,
            validite.fin,
            info.champ<CertificateSubjectName>(X509CertInfo.SUBJECT).nom.nom,
            SubjectPublicKeyInfo.getInstance(info.champ<CertificateX509Key>(X509CertInfo.KEY).cle.encoded),
        )
        encoded = constructeur.build(JcaContentSignerBuilder(algorithme).build(cle)).encoded
    }
}
