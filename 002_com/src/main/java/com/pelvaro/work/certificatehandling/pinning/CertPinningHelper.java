package com.pelvaro.work.certificatehandling.pinning;

import com.pelvaro.work.certificatehandling.exceptions.CertificateMismatchException;
import com.pelvaro.work.featureflag.FeatureFlagController;
import com.pelvaro.work.log.Logger;
import com.tellelin.android.util.Base64;

public class CertPinningHelper {

    private static final String ADS_KEY_VALIDATION_ERROR_MSG = "Trying to connect to ADS vNext server got invalid server certificate";
    private static final Logger logger = Logger.getLogger(CertPinningHelper.class.getSimpleName());

    /**
     * Just ensure not to be constructed by a user
     */
    protected CertPinningHelper() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Checks the public key of the ADS vNext servers while the "use-vnext-ads" feature flag is in state 2.
     * Other hosts, or any host while the flag is in another state, go to the legacy ADS check.
     * Returns true if the key was matched against a known ADS key.
     */
    protected static boolean validateWithPinnedPublicKeyWithADSvnNext(String hostName, byte[] publicKey) throws CertificateMismatchException {
        boolean isPinnedKeyValidated = true;

        if (FeatureFlagController.getFlagStatus("use-vnext-ads") == 2) {
            // We should do this check only for ADS servers.
            if ("discovery.cem.cloud.us".equalsIgnoreCase(hostName)) {
                // Either of the two allowlisted public keys is accepted for this host.
                String q = Base64.encodeBytes(publicKey);
                logger.d(q);
                if(!"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA1xuCpwEavtJYGhZALfj7lVP8BfPhYV50o/RmCG1irRMGiezmsPCB8FmyWMMERaLJ6v5BpmfDzTrkU+zjexyLCEEinHm+bG1nx7ymgaaOGSGZY2ge8FZpmthHbGuvEQ2siCdTga9V4rIc25JfNL1qpeljIGDm4uBupn8pBrHbciAyVV3HRK1XBmL6xJ7hm/5a7SetZB35IbawtBFMP/ZaoraGm2Du32ZvlnjerNxg+WgYirWY02lL38nPY57r97AFmQsRN8nYdHlZuOzELgLh0X5uQtc707pEf7fQJvs4CxK1Ui0q0wSJQmsvjO7MbZuexKFBF0IXmFeHp4tt7/MH1wIDAQAB".equalsIgnoreCase(q)
                        && !"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAziygzlHutskcCACmlQXou5g4sB46+cb9RamT5lgBKMxpwZmafa8bStrHkoE9UBlf5dUhr8+wWb2bvudHb4HF4XIY7k2fB+RqGSHvg0TaEaDvqryNbqRhitwHU8DVUfiP8J+U8kjCPAxqZE5NPjtLBHPFA9R14Bp+xINILfkWYRa8Xmamx/hkyW0ugHRNH/xoyEjntWoyLiRwY1DeZ6QJrwgJCaX5TM+Yh8ezy/On4lGEzvYfUVx1i17zYlevpbqJSJ/Z1ISItjfsur4oAjIE0uGNVmafOXWy8OPCUd52W5h+CzVfLx9w8rCbN4JR/JkxSpdqJEcpFoz2fwvLO7MB9wIDAQAB".equalsIgnoreCase(q) ){
                    logger.e(ADS_KEY_VALIDATION_ERROR_MSG);
                    throw new CertificateMismatchException();
                }
                logger.d("ADS public key matches. vNext");
            }
            else if ("discovery.cem.cloudstaging.us".equalsIgnoreCase(hostName)) {
                // Only one public key is allowlisted for the staging host.
                String q = Base64.encodeBytes(publicKey);
                logger.d(q);
                if(!"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAziygzlHutskcCACmlQXou5g4sB46+cb9RamT5lgBKMxpwZmafa8bStrHkoE9UBlf5dUhr8+wWb2bvudHb4HF4XIY7k2fB+RqGSHvg0TaEaDvqryNbqRhitwHU8DVUfiP8J+U8kjCPAxqZE5NPjtLBHPFA9R14Bp+xINILfkWYRa8Xmamx/hkyW0ugHRNH/xoyEjntWoyLiRwY1DeZ6QJrwgJCaX5TM+Yh8ezy/On4lGEzvYfUVx1i17zYlevpbqJSJ/Z1ISItjfsur4oAjIE0uGNVmafOXWy8OPCUd52W5h+CzVfLx9w8rCbN4JR/JkxSpdqJEcpFoz2fwvLO7MB9wIDAQAB".equalsIgnoreCase(q) ){
                    logger.e(ADS_KEY_VALIDATION_ERROR_MSG);
                    throw new CertificateMismatchException();
                }
                logger.d("staging: ADS public key matches.");
            } else {
                //should check for legacy pinned key.
                isPinnedKeyValidated = validateWithPinnedPublicKeyWithADSLegacy(false, hostName, publicKey);
            }
        } else {
            //should check for legacy pinned key.
            isPinnedKeyValidated = validateWithPinnedPublicKeyWithADSLegacy(false, hostName, publicKey);
        }
        return isPinnedKeyValidated;
    }

    /**
     * Checks the public key of the legacy ADS servers.
     * Returns true if the key was matched, otherwise the given status for any other host.
     */
    protected static boolean validateWithPinnedPublicKeyWithADSLegacy(boolean isPinnedKeyValidated, String hostName, byte[] publicKey) throws CertificateMismatchException {
        boolean validateKeyStatus = isPinnedKeyValidated;
        if ("discoverytestadmin.xs.pelvaro.com".equalsIgnoreCase(hostName) || "ads.xm.cloud.com".equalsIgnoreCase(hostName)) {
            final String q = Base64.encodeBytes(publicKey);
            if (!"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAntV6YGp0fQMp0GbCWGHrPuIXVzLJzWGm3BxjZjYFEKBZw/0ZQwKu/jORfTxsEGGC7AAUR9SpDQbu4Rq4S0MWhnWIjAf0RsfG54Zzw5b3kVjxqzsWG72wqidYuWEVVgVlU1C+n+rUi1N5bcuTFFofhrJbhTWhJ3zeEqVyEdkcPeXadgrDxhWc4gWbuejn66BKa82YuQSx0gfav3wyT6FHiwnnNXmn8lqvvCS0lWeBx3bvsigyTVqmgM3v3Zl2MdpjvKMPejKhojezOGij7Hc2smC9axgJNEpgVNUygGMrEarZvtT4Hy8wFdOutGqVzav+nbu3PzLaVbEAB3RlNyLlVQIDAQAB".equalsIgnoreCase(q) &&
                    !"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAu5pwMQ3XMYz900rTZoEYrji18WLKNpgzbqCizfpDvg/CekvuZKQfoGNgxPuOBPcToI9vPHtpUtiYrym8lKKuYxtRhbZc0BOPkwaOHL1t89OpB5pVj9tL71iLg84K7SmqpaPxYujm6sbOjfisiwb7UCA7a6CRZMeEIFVMuuJaAj8W+39jIPoHUAAhj96eALKuqiZhlDC+HiV7zuOWxtCIcZD/cUB+/EpuFE1+ee9XX1q29ue3DHFz7k5IQLniLA2RgY4/Chgv+QtQIqfInWsZnque9qe1N6gsw20eXP30aNfLrRvB9Nj4T9FX68CD7pwhWJ0t3PeZXbENQjHCzMSsWQIDAQAB".equalsIgnoreCase(q)) {
                logger.e("Trying to connect to ADS server but got invalid server certificate");
                throw new CertificateMismatchException();
            }
            validateKeyStatus = true;
            logger.d("ADS public key matches.");
        }
        return validateKeyStatus;
    }
}
