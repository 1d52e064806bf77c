/*
 * Fetches server-supplied branding for a profile and stores it in the local database.
 * updateBrandingInfo asks the branding client for a catalogue that maps resource names to
 * locations, and picks the stylesheet and header logo locations from it. It downloads the
 * stylesheet and pulls a top-bar background colour and an action text colour out of it with
 * regular expressions, then downloads the logo. The colours, their set flags and the logo bytes go
 * to BrandingResourceHelper, as an update for an existing profile or as an insert. A missing or
 * empty catalogue clears stored branding, and a server-branded flag kept in the app context
 * records which state applies.
 */
package com.pelvaro.work.branding;

import android.database.sqlite.SQLiteDatabase;

import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.BrandingResourceHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.branding.BrandingServicesClient;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.CSSColorParser;
import com.tellelin.monitor.Monitor;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BrandingHelper {

    private static final Logger m_logger = Logger.getLogger(BrandingHelper.class);
    //customtf1 is the special css name for brand color and brand text color.
    private static final String RESOURCE_NAME_CSS = "customtf1";
    /**
     * Catalogue keys for the header logo at three densities; getBrandingResourceLocation matches
     * these and the stylesheet key ignoring case.
     */
    private static final String RESOURCE_NAME_HEADER_LOGO1X = "Header";
    private static final String RESOURCE_NAME_HEADER_LOGO2X = "Header@2x";
    private static final String RESOURCE_NAME_HEADER_LOGO3X = "Header@3x";
    //the data in customtf1 css for brand color and brand text color is like:
    // .applogo {margin: 0px 0px 0px 0px; display: block;}
    //.clienttopbarcolor {background-color: rgba(255,255,255,1);}
    //.clientactiontextcolor {color: rgba(0,0,255,1);}
    private static final String CSS_BG_COLOR = ".clienttopbarcolor";
    private static final String CSS_TEXT_COLOR = ".clientactiontextcolor";
    /**
     * Property names searched inside the selector blocks; the stylesheet is lowercased before
     * matching, so these and the selectors must stay lowercase.
     */
    private static final String CSS_BGCOLOR_TAG = "background-color";
    private static final String CSS_COLOR_TAG = "color";

    /**
     * A profileId of -1 means no branding row exists yet, so a new one is added. Cancellation is
     * checked after each network step. A cancelled run returns before anything is written to the
     * database, although the server-branded flag may already be set.
     */
    public static void updateBrandingInfo(int profileId, DSClientExecutionContext executionContext, BrandingServicesClient brandingServicesClient, AndroidDatabaseHelper databaseHelper) throws DeliveryServicesException {
        Map<String,String> brandingCatalogue = null;
        try{
            brandingCatalogue = brandingServicesClient.getBrandingCatalogue(executionContext);
        }
        catch (DeliveryServicesException e){
            // A failed catalogue fetch is logged and handled like an empty catalogue, which leads
            // to the delete branch below; only a certificate-mismatch error reaches the caller.
            m_logger.e("exception ", e);
            if (e.getErrorCode() == AsyncTaskStatus.StatusSSLCertificateMismatchError) {
                throw e;
            }
        }
        // Defaults stored when a resource is absent or fails: colour 0 with its flag false, and a
        // null logo.
        boolean bIsBgColorSet = false;
        boolean bIsTextColorSet = false;
        int bgColor = 0;
        int textColor = 0;
        byte[] logoData = null;
        byte[] cssData = null;

        if(brandingCatalogue != null && !brandingCatalogue.isEmpty())
        {
            WorkUtils.setServerBranded(Monitor.getAppContext(),true);

            if(executionContext.isCancelled())
            {
                return;
            }

            // result[0] is the stylesheet location and result[1] the chosen logo location; either
            // is null when the catalogue lacks it.
            String[] result = getBrandingResourceLocation(brandingCatalogue);

            if(executionContext.isCancelled())
            {
                return;
            }

            if(result[0] != null){
                try{
                    cssData = brandingServicesClient.getBrandingResources(executionContext, result[0],"text/css");
                    String cssDataString = new String(cssData,"UTF-8");
                    cssDataString = cssDataString.replaceAll("//.*|(\"(?:\\\\[^\"]|\\\\\"|.)*?\")|(?s)/\\*.*?\\*/","").toLowerCase();

                    CSSColorParser.ColorResult bgColorResult = parseColorString(cssDataString, CSS_BG_COLOR, CSS_BGCOLOR_TAG);
                    // A null result or one without a valid colour leaves the flag false, so no
                    // background colour is recorded.
                    if(bgColorResult != null && bgColorResult.hasValidColor){
                        bgColor = bgColorResult.color;
                        bIsBgColorSet = true;
                        m_logger.i("bg color in hex=0x" + Integer.toHexString(bgColor) +", integer="+bgColor);
                    }

                    CSSColorParser.ColorResult textColorResult = parseColorString(cssDataString, CSS_TEXT_COLOR, CSS_COLOR_TAG);
                    if(textColorResult != null && textColorResult.hasValidColor){
                        textColor = textColorResult.color;
                        bIsTextColorSet = true;
                        m_logger.i("text color in hex=0x" + Integer.toHexString(textColor) +", integer="+ textColor);
                    }
                }
                catch (Exception exp){
                    m_logger.e("branding css download error");
                }
            }

            if(executionContext.isCancelled())
            {
                return;
            }

            if(result[1] != null){
                try{
                    logoData = brandingServicesClient.getBrandingResources(executionContext, result[1],"image/png");
                }
                catch (Exception exp){
                    m_logger.e("branding logo image download error");
                }
            }

            if(executionContext.isCancelled())
            {
                return;
            }

            // The set flags travel with the colours because a colour of 0 alone cannot tell a
            // parsed value from a missing one.
            if(profileId != -1)
                BrandingResourceHelper.updateBrandingResource(profileId, databaseHelper, logoData, bIsBgColorSet, bgColor, bIsTextColorSet, textColor);
            else
                BrandingResourceHelper.addBrandingResource(databaseHelper, logoData, bIsBgColorSet, bgColor, bIsTextColorSet, textColor);
        }
        else{
            m_logger.i("no branding info from server");
            // delete the existing one only if there was branding info in db before
            if(WorkUtils.isServerBranded(Monitor.getAppContext())) {
                m_logger.i("delete previously saved branding info from db");
                // Deletion runs before the flag is cleared, so if it throws the flag stays set and
                // the next empty catalogue tries the delete again.
                deleteBranding(profileId, databaseHelper);
                WorkUtils.setServerBranded(Monitor.getAppContext(), false);
            }
        }
    }

    /**
     * Runs the profile delete in one transaction; endTransaction commits only if
     * setTransactionSuccessful was reached, otherwise the delete rolls back.
     */
    private static void deleteBranding(int profileId, AndroidDatabaseHelper databaseHelper) {
        SQLiteDatabase tx = databaseHelper.getDatabase();
        tx.beginTransaction();
        try {
            BrandingResourceHelper.onDeleteProfile(tx, profileId);
            tx.setTransactionSuccessful();
        } finally {
            tx.endTransaction();
        }
    }

    /**
     * Finds the first block whose selector list starts with selectorTag and parses the value of
     * colorTag inside it, returning null when nothing matches. Group 3 holds the value: a hex
     * colour, rgb(), rgba(), hsl() or a bare word. For example ".clientactiontextcolor {color:
     * rgba(0,0,255,1);}" with colorTag "color" gives group 3 "rgba(0,0,255,1)".
     */
    private static CSSColorParser.ColorResult parseColorString(String cssString, String selectorTag, String colorTag){
        //expected format is like: .clienttopbarcolor {background-color: rgba(255,255,255,1);}
        CSSColorParser.ColorResult colorResult = null;
        String regix = "\\" + selectorTag + "\\s*(\\,[^}]*.?)*\\s*\\{([^}]*.?)" + colorTag +"\\s*:\\s*(#([a-f0-9]+)|rgb\\s*\\([\\s0-9%,\\-]+\\)|rgba\\s*\\([\\s0-9%,\\-\\.]+\\)|hsl\\s*\\([\\s0-9%,\\-]+\\)|[a-z]+)([^}]*.?)\\}";
        Pattern pattern = Pattern.compile(regix);
        Matcher matcher = pattern.matcher(cssString);
        boolean found = matcher.find();
        if(found)
        {
            String colorString = matcher.group(3);
            if(colorString != null && !colorString.isEmpty())
            {
                String[] colorStringArray = colorString.split(";");
                if(colorStringArray != null && colorStringArray.length >= 1)
                    colorResult = CSSColorParser.parseColor(colorStringArray[0]);
            }
        }
        return colorResult;
    }

    /**
     * Scans the catalogue once. If two keys differ only in case, the one iterated last wins. The
     * logo prefers 3x, then 2x, then 1x: a catalogue holding only Header and Header@2x yields the
     * Header@2x location.
     */
    private static String[] getBrandingResourceLocation(Map<String,String> brandingCatalogue){
        String[] result = new String[2];

        String [] logoLocations = new String[3];

        for (Map.Entry<String, String> entry : brandingCatalogue.entrySet()) {
            if(entry.getKey().compareToIgnoreCase(RESOURCE_NAME_CSS) == 0)
                result[0] = entry.getValue();
            else if(entry.getKey().compareToIgnoreCase(RESOURCE_NAME_HEADER_LOGO1X) == 0)
                logoLocations[0] = entry.getValue();
            else if(entry.getKey().compareToIgnoreCase(RESOURCE_NAME_HEADER_LOGO2X) == 0)
                logoLocations[1] = entry.getValue();
            else if(entry.getKey().compareToIgnoreCase(RESOURCE_NAME_HEADER_LOGO3X) == 0)
                logoLocations[2] = entry.getValue();
        }

        screenResolutionToLogoIndex();

        //return the highest resolution logo provided
        if(result[1] == null)
        {
            for(int ii = 2; ii >=0; ii--)
            {
                if(logoLocations[ii] != null)
                {
                    result[1] = logoLocations[ii];
                    break;
                }
            }
        }

        return result;
    }

    //logo index for the screen density of the device
    private static int screenResolutionToLogoIndex(){
        int logoIndex = 0;
        int screenDensity = Monitor.getAppContext().getResources().getDisplayMetrics().densityDpi;

        // Buckets density as below 160 dpi gives 0, 160 to 239 gives 1, and 240 or more gives 2,
        // matching the 1x, 2x and 3x slots of logoLocations; a 320 dpi device gives 2.
        if(screenDensity < 160)
            logoIndex = 0;
        else if(screenDensity < 240)
            logoIndex = 1;
        else
            logoIndex = 2;

        return logoIndex;
    }
}
