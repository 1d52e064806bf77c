/*
 * Partial AuthRequirementsFulfiller that leaves MDM credential fulfilment to subclasses and turns
 * a list of requirement names into an AuthToUIData display mode. getDisplayModeForMDM keeps a
 * three-bit mask, clears one bit for each known requirement name, then maps the remaining mask to
 * one of four modes.
 */
package com.pelvaro.work.authcontroller;

import com.pelvaro.auth.AuthRequirementsFulfiller;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.UserInputData;

import java.util.List;
import java.util.Map;

public abstract class MixedModeAuthRequirementsFulfiller implements AuthRequirementsFulfiller
{
    public static Logger logger = Logger.getLogger(MixedModeAuthRequirementsFulfiller.class);
    public abstract Map<String, String> fulfillMDMAuthRequirements(List<String> requirements,
                                                                   String username,
                                                                   String password,
                                                                   UserInputData userInputData)
            throws AuthManException;

    public AuthToUIData.DisplayMode getDisplayModeForMDM(final List<String> requirements)
    {
        // Returned as null when requirements is null.
        AuthToUIData.DisplayMode mode = null;
        if (null != requirements)
        {
            // Bit mask of still-missing credentials: 1 = username, 2 = password, 4 = pin
            int type = 7; 
            // Order and duplicates do not matter, because each case only clears its own bit and
            // clearing it twice changes nothing.
            for (final String requirement : requirements)
            {
                switch (requirement)
                {
                    case "username":
                        type = (type & 6); 
                        break; 
                    case "password":
                        type = (type & 5); 
                        break; 
                    case "pin":
                        type = (type & 3); 
                        break; 
                    default:
                        logger.w("getDisplayModeForMDM() ignoring requirement = [" + requirement + "]");
                }
            }

            // The username bit has no effect here, so the cases pair up. With
            // ["username","password","pin"] the mask is 0, giving PASSWORD_AND_MDM_TOKEN. ["pin"]
            // alone leaves 3, giving MDM_TOKEN_ONLY. ["password"] leaves 5, giving PASSWORD_ONLY.
            // An empty list leaves 7, giving INVITATION_URL_ONLY.
            switch (type)
            {
                case 0:
                case 1:
                    mode = AuthToUIData.DisplayMode.PASSWORD_AND_MDM_TOKEN;
                    break;
                case 2:
                case 3:
                    mode = AuthToUIData.DisplayMode.MDM_TOKEN_ONLY;
                    break;
                case 4:
                case 5:
                    mode = AuthToUIData.DisplayMode.PASSWORD_ONLY;
                    break;
                case 6:
                case 7:
                    mode = AuthToUIData.DisplayMode.INVITATION_URL_ONLY;
                    break;
                default:
                    logger.w("getDisplayModeForMDM() ignoring mode = [" + type + "]");
            }
        }
        else
        {
        	logger.d("Got bad credential requirements for MDM here");
        }
        return mode;
    }
    
}
