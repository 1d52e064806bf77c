package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.CredentialMap;
import com.pelvaro.auth.exceptions.AuthManException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class GenericFormsUtils
{
    private GenericFormsUtils()
    {
    }

    // Helps with code that wants to preserve an array of requirements at
    // a certain point "in time".
    public static GenericFormsRequirement[] copyRequirements(GenericFormsRequirement[] src)
    {
        // Null in gives null out. The result is a new array, so later changes to src do not show
        // in it. Null elements stay null, and every other element is replaced by its copy().
        if (src == null) return null;

        GenericFormsRequirement[] result = new GenericFormsRequirement[src.length];
        for (int i = 0; i < src.length; i++)
        {
            GenericFormsRequirement req = src[i];
            result[i] = (req == null) ? null : req.copy();
        }
        return result;
    }

    public static GenericFormsRequirement getFirstUserNameRequirement(GenericFormsRequirement[] reqs)
    {
        // reqs and every element must be non-null. The type match ignores case, and no input is
        // required. Returns null when nothing matches.
        for (GenericFormsRequirement req : reqs)
        {
            if (req.credential != null
                    && "username".equalsIgnoreCase(req.credential.type))
            {
                return req;
            }
        }

        return null;
    }

    public static GenericFormsRequirement getFirstPasswordRequirement(GenericFormsRequirement[] reqs)
    {
        // Same rules as getFirstUserNameRequirement, but matching the "password" type.
        for (GenericFormsRequirement req : reqs)
        {
            if (req.credential != null
                    && "password".equalsIgnoreCase(req.credential.type))
            {
                return req;
            }
        }

        return null;
    }

    public static GenericFormsRequirement getFirstButton(GenericFormsRequirement[] reqs)
    {
        // reqs and every element must be non-null. Returns null when no element has a
        // GenericFormsButtonInput.
        for (GenericFormsRequirement req : reqs)
        {
            if (isButton(req))
            {
                return req;
            }
        }
        return null;
    }

    public static GenericFormsRequirement getFirstTextCredential(GenericFormsRequirement[] reqs)
    {
        for (GenericFormsRequirement req : reqs)
        {
            // Unlike the username and password lookups, this match is case-sensitive.
            if (isInputWithCredentialType(req, "textcredential"))
            {
                return req;
            }
        }
        return null;
    }

    public static boolean doesUserNeedToSeeRequirements(GenericFormsRequirement[] reqs)
    {
        // Order matters. Any requirement that cannot be auto-fulfilled, or a second button, forces
        // display before the single-button and label checks run.
        if (!areAllRequirementsAutoFulfillable(reqs)) return true;

        // If the only requirement is just a button then the user does need
        // to see it and press on it. Then auth can continue.
        GenericFormsRequirement[] inputRequirements = getAllInputRequirements(reqs);
        // For example, a form whose only input is a login button returns true, even though that
        // button can be auto-fulfilled.
        if (inputRequirements.length == 1 && isButton(inputRequirements[0])) return true;

        // Check if a warning or error label is attached to the requirement.
        // In this case, the requirement should not be auto-fulfilled since we
        // want the user to be aware of the error or warning message.
        for (GenericFormsRequirement r : reqs)
        {
            if (hasWarningOrErrorLabel(r))
            {
                return true;
            }
        }

        return false;
    }

    public static boolean areAllRequirementsAutoFulfillable(GenericFormsRequirement[] reqs)
    {
        // An empty array, or one with no input requirements, returns true because zero buttons
        // passes the limit.
        int numberOfButtonRequirements = 0;
        for (GenericFormsRequirement req : getAllInputRequirements(reqs))
        {
            if (isButton(req))
            {
                numberOfButtonRequirements++;
            }

            if (!isAutoFulfillable(req))
            {
                return false;
            }
        }

        // At most one button requirement is allowed
        return numberOfButtonRequirements <= 1;
    }

    public static boolean isAutoFulfillable(GenericFormsRequirement req)
    {
        // A requirement with no input is never auto-fulfillable, whatever m_AutoFulfill says.
        return (req.input != null && req.m_AutoFulfill);
    }

    public static boolean isPasscode(GenericFormsRequirement req)
    {
        return isInputWithCredentialType(req, "passcode");
    }

    public static boolean isInputWithCredentialType(GenericFormsRequirement req, String credentialType)
    {
        // When input is set and credentialType is non-null, req.credential must be non-null,
        // because its type is read without a check.
        return (req.input != null
                && credentialType != null && credentialType.equals(req.credential.type));
    }

    public static boolean isButton(GenericFormsRequirement req)
    {
        // instanceof is already false for null, so the null test only states the rule.
        return (req.input != null
                && req.input instanceof GenericFormsButtonInput);
    }

     public static boolean hasWarningOrErrorLabel(GenericFormsRequirement req)
     {
         if (req.label != null)
         {
             // Both label types are matched without regard to case.
             if ("error".equalsIgnoreCase(req.label.type)) return true;
             if ("warning".equalsIgnoreCase(req.label.type)) return true;
         }

         return false;
     }

     // Helper to find all requirements which expect credential from the user.
     // An expected credential is one where the requirement has a credential id and has an input.
     public static GenericFormsRequirement[] getAllInputRequirements(GenericFormsRequirement[] reqs)
     {
         ArrayList<GenericFormsRequirement> reqList = new ArrayList<GenericFormsRequirement>();
         for (GenericFormsRequirement r : reqs)
         {
             // All three must be present. A requirement with no credential id is never treated as
             // asking the user for a value.
             if (r.credential != null && r.credential.id != null && r.input != null)
             {
                 reqList.add(r);
             }
         }
         return toArray(reqList);
     }

     // Helper
     public static GenericFormsRequirement[] toArray(ArrayList<GenericFormsRequirement> list)
     {
         return list.toArray(new GenericFormsRequirement[list.size()]);
     }

     // Helper to determine if generic forms auto-post has enough credentials to post without
     // user interaction. This code will tell caller if it can post without user interaction.
     // Auto-post needs enough info to fulfill all requirements and credentials must be acquired
     // without diplaying any forms since auto-post is hidden form.
     public static boolean areAutoPostCredentialsReadyToPost(GenericFormsRequirement[] reqs, CredentialMap credMap)
     {
         // Only the key set is checked. A key that is present counts as filled, whatever its
         // value.
         Set<String> credIds = credMap.keySet();

         // 1. First step is to determine which input credentials requirements the common passwords cover
         // in auto-post.
         GenericFormsRequirement[] allRequirements = GenericFormsUtils.getAllInputRequirements(reqs);
         ArrayList<GenericFormsRequirement> unfilledRequirements = new ArrayList<GenericFormsRequirement>();
         for (GenericFormsRequirement req : allRequirements)
         {
             unfilledRequirements.add(req);
         }

         // 2.1 We have a list of unfilled requirements. For each requirement, we'll remove the entry
         // from the list if it's going to be filled by common passwords.
         for (GenericFormsRequirement req : allRequirements)
         {
             String credId = req.credential.id;
             if (credIds.contains(credId))
             {
                 // Every requirement whose id is a key is removed, so two requirements sharing one
                 // id are both covered by a single entry.
                 unfilledRequirements.remove(req);
             }
         }

         // 3. When all unfilled requirements are satisfied, then the caller can perform auto-post. If
         // an unfilled requirement is left, then we can still auto-post if it is just a button.
         if (unfilledRequirements.size() == 0) return true;
         // For example, if username and password are in credMap and only a login button is left,
         // the result is true. Two leftovers always give false.
         return (unfilledRequirements.size() == 1)
                 ?   unfilledRequirements.get(0).input instanceof GenericFormsButtonInput
                 :   false;
     }

     // If autopost has already populated a value for the credential id of a text
     // credential requirement, this code marks it as readonly. If not we leave the requirement
     // completely alone.
     public static void setRequirementsWithReadOnlyValues(GenericFormsRequirement[] reqs, CredentialMap credMap)
     {
         Set<String> credIds = credMap.keySet();
         for (GenericFormsRequirement req : GenericFormsUtils.getAllInputRequirements(reqs))
         {
             String credId = req.credential.id;
             if (credIds.contains(credId))
             {
                 // Only text inputs are prefilled. A matching id on any other input type leaves
                 // that requirement unchanged.
                 if (req.input instanceof GenericFormsTextInput)
                 {
                     GenericFormsTextInput textInput = (GenericFormsTextInput)req.input;
                     try
                     {
                         // The value is assigned before bReadOnly, so if getSingleValue throws,
                         // neither field changes.
                         textInput.initialValue = credMap.getSingleValue(credId);
                         textInput.bReadOnly = true;
                     }
                     catch (AuthManException eIgnorable)
                     {
                         // Since we check that the credid has a map entry, this exception should not
                         // happen ideally, but we can ignore and not make text readonly if so.
                     }
                 }
             }
         }
     }

     // Client specific requirements handled via a webview are handled separately
     // by the UI. This code helps find them from the set of requirements presented to the user.
     public static GenericFormsRequirement[] filterForWebViewRequirements(GenericFormsRequirement[] reqs)
     {
         List<GenericFormsRequirement> list = new ArrayList<GenericFormsRequirement>();
         // Together with filterForNonWebViewRequirements, this splits reqs so that each element
         // lands in exactly one result, keeping its order.
         for (GenericFormsRequirement req : reqs)
         {
             if (isWebViewRequirement(req))
             {
                 list.add(req);
             }
         }
         return list.toArray(new GenericFormsRequirement[list.size()]);
     }

     // Client specific requirements handled via a webview are handled separately
     // by the UI. This code helps find the remaining requirements presented to the user.
     public static GenericFormsRequirement[] filterForNonWebViewRequirements(GenericFormsRequirement[] reqs)
     {
         List<GenericFormsRequirement> list = new ArrayList<GenericFormsRequirement>();
         for (GenericFormsRequirement req : reqs)
         {
             if (!isWebViewRequirement(req))
             {
                 list.add(req);
             }
         }
         return list.toArray(new GenericFormsRequirement[list.size()]);
     }

     private static boolean isWebViewRequirement(GenericFormsRequirement req)
     {
         // A null credential is not a web view credential, so such a requirement goes to the
         // non-web-view list.
         return (req.credential instanceof GenericFormsWebViewCredential);
     }
}
