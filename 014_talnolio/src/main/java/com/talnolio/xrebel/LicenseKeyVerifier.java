/*
 * Checks whether a byte payload carries a SHA1withRSA signature from any of a fixed set of
 * embedded public keys. verifySignature tries the keys in array order. For each key it parses the
 * key text into an RSA PublicKey, builds a fresh Signature and verifies the bytes, stopping at the
 * first key that matches. A key that cannot be parsed, or a failing verifier, counts as a
 * non-match instead of an error. The class keeps no mutable state, so calls do not depend on each
 * other.
 */
package com.talnolio.xrebel;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.stream.Stream;

public class LicenseKeyVerifier {
    /**
     * Each entry is Base64 text that parsePublicKey reads as an X.509-encoded RSA public key.
     * Adding a key means appending an entry in the same form; order only sets which key is tried
     * first.
     */
    private static final String[] publicKeys = {
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDQ93CP6SjEneDizCF1P/MaBGf582voNNFcu8oMhgdTZ/N6qa6O7XJDr1FSCyaDdKSsPCdxPK7Y4Usq/fOPas2kCgYcRS/iebrtPEFZ/7TLfk39HLuTEjzo0/CNvjVsgWeh9BYznFaxFDLx7fLKqCQ6w1OKScnsdqwjpaXwXqiulwIDAQAB",
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsgRRP/tZW77MAg+I+WYKm3DLes09xPaSlWBuYv3iaNlWHsAM6tfAcSUB30BzMqybZYaPgAADqLWTrfJPN5jQrGZE3c2vHBjTATqO1uFmJl5bQ8UsXz2V1WirnTkehwM6jgxp0pg1F2pZhB4AYxBsvdXs2YmsUU5eY9iKSCVXDyr61/JxKSn0GEKK/g6elsnhUs8cGyvym0ZurqRucCEPyaDEt78kG5r3ytpfJ+P1Hbz6dFV5JWUxZpKDMOT9EOZutTXla8thVN1Jz6qWXGrSHpXwXWomaplsYNcG1K+G2RGGYsgN2BPb28LAqkin+trVnOJzpFUHswoVu0ISCoze3wIDAQAB",
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwGrFJGoMCLmVzsz1qWxFRmLY6NIL+nmpWft4+DprG6eB/2nXc93PxdQ3krrQh89widMwIxaAss7L1tdOsY2E2qmwUZT5GoLZXph9OaC3ijDR9I5SufPZPJRAOfhl3c/jMM4ydud6gSxvX303fArrvQcVEK2q6Xt/aLvhnZlzxDNsjEGseSds/cdVXYv6tp5vgE6pfnZCDH9/dX4SHnkv5Ls8D6bJRhqUebJO/r8H1UP94TKVoRov+4cgQOLUxyXoyQ5e53Ef/3BFprlgZub/hzu4i7kel7+3e0tU0itmOaIEVYpmX/wdk8cSz3sx3kVWffsd+KN+yYW/q0J+MyYkiQIDAQAB",
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyeecBSrtLbHYybGlkNTNR73yC2vNqI0ntRz3g9vYNPuXWdS+xzTNAA9onJallRlWdRBej6OiVwLscoXWcGoiTiukvLTXzE13WZ0E4Cc0ksmZrqdpslEIejfVrFOLyzbHqTUh1KWQmRDxb57s0ZJEtbR68mqrR5Cy3U//aMbG+UviC4F0L9wa124S8jTAf1q242mDrSs/gvQdLftaITcjmXe6aWsXWjcjPiBi/u6hl2xMAWpkUEq/4ptm4dErODBGKSY63YiIm2rKO2nJNTSzt1XTJvgLo6PYq1+4E+zJhBWhYBS+NQYNQH0OitgsCAaql/e7gRIlOmLovN6EUvXX5QIDAQAB",
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArTEVL5y0fpFZ38qePLV8vfXjSObI/OpWmN1Lbr2za4egJF+9F45ZuCGPNlkJLt/R22eEIBgZR5tBa2hhcgbCRLeTZ/KIGViqzZy9l5vA/C2+3NK9vZY3RGb3wQjcqWUtV/jZl7nyXUGuJrKlVvz8v3mgWgMVwU0JkZ3XhcwhrYfQun4U4kOou41oQUoyXT4TquqljZE9mrGq3B/kLab0GmQ+miUsYNQ2GtkHMVkD9uZ2o5RYQ6HNZeIdeOORmfOPLck42fCAXAU5N3g9Ln7/YeFzmjSV3LknsrCQI7tecOIWP/2e7QLX6353earcwWoQE84cIfspJFXM8vvoWHovJwIDAQAB",
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnxTPNSrthO783EJE2nhJWN9eNlYBDDMmoKnjqW6uAuQDEWQvCMkUolmYdVRX3kSqzv5z+JjTCCvMBYJW7ClGkZQTFkYMjz55XcWlhfZW9xzTSiyUc7ertJDRV6YSwYG1ZehVMDPG8nqXSR6J9EisRKQLSG46zE9H7fis6zHgHMXQgd1qCp3ySoVTZs2liXfH7bFNYnSYYOM0m7uFxF2mMo4dWwdVRrObnI3nJkCpNRQuOgeydiPHKEsfOXFz4zdPdKD0AKjEkYzUR+zMhpGsFE6+pVzeuqba3svN2B9aPLYJ8cG7yDUIk73NRM1UmEnUaxNBQXFxV49nAFTCq4r3MwIDAQAB",
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxbdSAZ1cFMYm1LM+iuXywNLl7yPT7wE1YgjWgtQ5ax+FMuJ9pX1oaO1jxUoOeCRjYvyhZAoe0lB0DvdyptlbxNdPJhC1svY85vieKiEf4TdkQp32PJ0sGuXgYEOXZEli0+kDXXnw6iD5cuT5IzTU7NUZfhfi3WUFwinBMwWJGwo3zfKFUKLWyIlneMKAKbxAbXPHw9jSgSlnoBy232rhOqf2pDIzYvl9BxZ/G/d0JpbDvxCKl6ujaqIwB2Kzvs1QgQY9LAW/FmlQf2m2uFZ61Gvo+LUEPMV/sTJG1TQvzzCSMpIJ9AYHj3Wqhut5navdb/nCN1MZMtoGURIwdyUnvwIDAQAB",
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApg2Z2fqaBZrgPD/7EqBPXH+2TiCsDgqTpzilQAKTq5m2pnkbWLBuoCmfZby5rh6QulYPoRihh2OOuRKIpc/Q4deT7rD4q086vdNx3h+67jg4GTyWNlroGa4zam5RfZubIjKUrJXhR2GZrpCMcgOAewkb+4EZmJ+j9d0PkMPcZTrnydcBsMV+Od6fs16XzAoCyd3irmVXzEiIUeLw2VnquRFBTOnM5CaO52OszTsKxwy3nnFN9BO2eRzc0xHi9H9kU+TD6FovXx3ScV35jGN5irSUToeXkA5HJbtWM+PSwHMV5vdwDUHhIZCkLxIJXS4O2Ke3rBwJf43h0hXP58/gSwIDAQAB",
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA1uQSWWoFU/3owyU73iwDSmrWqADwfO8w+7CappDdMawWaD1L4tgiMrtO2RfUDPFogNdaFMzI7Q60l43TkFqHgKVnIIQDpSPIxhbQ1CozK+JuF79JVY8hAvDOlItCPazdA2F70Xl0MhBu7giUJWJOzxsZ+/P+IQuwiEAtapvsn4e4isIFlGyvbO9M9ZyrCRBIdGAfFuNwUq4s+EZW2ZvHzNpkHY9Abg97lc2r0BE54EpJdpjx78u1llH2kd6AM1o54jrfYgXpFkjK426psA1kYe6HWwqXUFjRU0X3ME+Z8+kY2711uqcCgj9ksCKPa1MZfoIxBUlgytPWCZeU7aRfoQIDAQAB",
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA428MK6HMdg8NGWNtg9YVAKQS9/AbIOwpe6EiJLVtQ9KMUY3fZkgfufVAd0oPmf3Hhg1Nhfm2oilXRy8GBDQRIT2BSDyHGV7W0P8X8QnO+CnaLe0HpYvrQ4UQnnGsxEQ6XLOHIT/g63N9YtpL71+oacc+wbPOKC1KZ1RbzUYLa6tcuNGew4RmnzJBa/EjKOBwfM1a2B1Xz8sY322HoqrUFx2R9BcqC01euk7c0PEpo8qfG6mD7vc8PJz+QDzYKKR+fHjaus+MBpmnoRw6TpWvZCyVe6gjDB5Jh4wAqXNyckbjsbm5gQYjxOjn7143WS9gHU6d9LJLluCt/RgRY5angQIDAQAB",
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyhSox5s1pGwWCCCjidM7D8PNp+aOELgJl3AWJDQfxVzQ//00aY9Qz3jhx28fujLZIXQo3f9PaDbUJeZb0RBexayM8tuo25In1Tt1vK6rs9gFsPa7DDc70d8QBje2x0nvACjdTYxsYjbNlr+vcy1ZdIw3wab+zYaDswucFX7DdLPHqij11//aYWXnbFTaT7iH2kwqp+hA+LhZuymJDbARD+L2lAGpd3828OTo2V2N6pi+aMJZwoKPJMj63iZBAQQp0Ehs7SFwdUW3HFodz0I3wt2J2019pF8dT6L9yZ8hb4pG5cSLGQvHMSYTDbyaupjYzCFGuHTvs31AnhHcKt3FyQIDAQAB",
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhdFRtmta6qKR6ryynqeTYs7MeSdHvVctD+nLmVl1zgJUpR+FZEsyQV0jW14yhYXgSqW7k0WYf2OAyAJLUSe4zgY1RXN/iPHHEq1ceRDasksP+gz9R9JsguZR/kM//SmUAMKaq+akkm01voVnxDRhffUesR1x2M/ru1+2LAuls47SjURppcHqxlyhvmD/BCahHFqJ70dPMa7yqXlUEwY2Tip2kBPueVWHiq3ZfUARU/8PqD2+VBgqUTiNav3gFHlwNnrpw0vCBBB4UCFudBQiI7pLhSutPdw5G8BdMBs5PjvIRTq88URC2/aIqUltTubdzAEWWct8rbFuf6DgKKgssQIDAQAB",
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArjG+MdI+733JThBavRKpHn2YQdgw0MvCOWyOGuUMH6Or3fS2SGqBhORC+V3ZdP+/LgJJwKGwVRvInObUV0kS11eCZ49vjwSjVn0zK7Bvl563DlQk8LdrKlt/CsBu3YIW+jlC0fh744WEd0gquPGPH4oYtWcIvtz5ZHGF/Vs1/ZeDp3hEk/kHzihpNVW716biMsCmMwDySKSUgCfO1F6JiLqyCxKZ3k/3DyAXPE5JyS/7WuzpzhPCzhkP0M1WaZ6iQa8JhhqN0CocUyz2Zn8SS+Slmzx61SNaC+V+YaAQmqHlWTO0/5I4EMvhBTopipUFAVauNyV89TD/NYnnoJJEHQIDAQAB",
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyNuIE3U1wLycc2YC/bkDIMCNbqC9UnnVBBSMydV72bqLJAOF0v+QTiX0Ag2m+4lIqwiCsLiXaVvzKE769q2bqL6e6W8+h53RjuB+q4+h6fRfDMxa82SlCHBZ/nwio56BFgC4/KJIvbErdRP85aVWT53owHdapsRplBuDvSMvDpet2O4coVxZDqJJG1jrhApyoUC8te6cPK1SpyCPAef6A5uk7gCnvW/7FI6c7FFZtLmfUbwncCq0thmDLlY9JVM4dXxd/aT4unxUrSNCi43M9KUdrW4u7eRzu39tu3UE7co+MsXfTd2A4W3NlYjSB5araQsjKQxDCAJkufBvXI3U1QIDAQAB",
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArwCOZG4iiYkLxsVXEukGeiQ84QE623iu9Wpgf0fhO92zKYYzebJmYM8LGd2VxpbWYx9MmcMev4k86dvtZpPpQFA4lkv/f2Lv1Hs/RRnLgOUcrtg0aGXzdE+YkeVDrwk36URMWLgshRMXVfq8WhYMTg6AmmPZQf7oHlr2BYqsLCDFNuR042Bwavn8xZsmo15ls206OWjnYwZ/oZXGNaUjzscx4LnT/q/7BPgbQJE+kKaEA+UM1duzb7LZnyunGg8LVAr2qFmfIvY4IqAKtPqV303phYIkGwrPYMJnYFYqwoQdQWm719KPkcGcXA1dskQ0TsGUx05zNnBSs2upeCbRdQIDAQAB",
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA4LzVPaG0V0OpeB/dzLj5/YFqUUBTNy//Am69ajNMiAIn6LEAJA2c53+4UNGzh3l1R4C7UeQEdMq7j8ALD+eK/ukMz3oTp7n8DRWZf9Pg/LOZwWMARXBDeNHTY2OH+CzPp/wHgQwl48Ud8KdG0iTHJOiLNOKcBvaa7jqI953qGc7UZSDCkG2+0CM4DDa3E+6Kz4mTzzQehei/JmPnEq3Qmy0HCQh8qKZsFG8u8racjsDuV73QS7iPEOqUerAnZr/6c0piI2r6YfaGcqtuaSDMBHBpYKe1b/M0X3vT5eMlVz4m4aMbXJuQi7dEtht3Sz9VlcTDE1l5WKYW7/7X0fmpTQIDAQAB"
    };

    private static PublicKey parsePublicKey(String key) throws InvalidKeySpecException, NoSuchAlgorithmException {
        // The MIME decoder accepts line breaks and ignores characters outside the Base64 alphabet,
        // so wrapped key text still decodes.
        byte[] b64 = Base64.getMimeDecoder().decode(key.getBytes(StandardCharsets.UTF_8));
        // InvalidKeySpecException is thrown if the decoded bytes are not a valid X.509 RSA key,
        // and verifySignature then treats that key as a non-match.
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(b64));
    }

    /**
     * Returns true as soon as one key verifies the signature, and false if none does. Keys are
     * parsed again on every call and nothing is cached, so a full miss parses and tries every key
     * in the array.
     */
    public static boolean verifySignature(byte[] docs, byte[] signature) {
        // valid if any of the known keys verifies the signature
        return Stream.of(publicKeys).anyMatch(key -> {
            try {
                // A new Signature is made for each key because the object holds state from
                // initVerify and update; sharing one across keys would mix their inputs.
                Signature sig = Signature.getInstance("SHA1withRSA");
                sig.initVerify(parsePublicKey(key));
                sig.update(docs);
                return sig.verify(signature);
            } catch (NoSuchAlgorithmException | SignatureException | InvalidKeyException | InvalidKeySpecException e) {
                return false;
            }
        });
    }
}
