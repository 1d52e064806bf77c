/*
 * Describes one field of a connection prompt: its label, name, current value, widget type and
 * flags, plus key and value arrays for combo fields. The name constants are the field names that
 * PROMPT_ENTRY_NAMES gathers into one array.
 */
package com.cisco.anyconnect.vpn.jni;

public class PromptEntry {
   public static final String PROMPT_ENTRY_NAME_BANNER           = "banner";

   public static final String PROMPT_ENTRY_NAME_GROUP_LIST       = "group_list";

   public static final String PROMPT_ENTRY_NAME_USERNAME         = "username";
   public static final String PROMPT_ENTRY_NAME_PASSWORD         = "password";

   public static final String PROMPT_ENTRY_NAME_PIN              = "pin";
   public static final String PROMPT_ENTRY_NAME_VERIFY_PIN       = "verify_pin";
   
   public static final String PROMPT_ENTRY_NAME_SECONDARY_USERNAME = "secondary_username";
   public static final String PROMPT_ENTRY_NAME_SECONDARY_PASSWORD = "secondary_password";

   /**
    * Holds eight names: username, password, the two secondary credentials, group list, banner,
    * then the two PIN fields.
    */
   public static final String[] PROMPT_ENTRY_NAMES  = {
      PROMPT_ENTRY_NAME_USERNAME,
      PROMPT_ENTRY_NAME_PASSWORD,
      PROMPT_ENTRY_NAME_SECONDARY_USERNAME,
      PROMPT_ENTRY_NAME_SECONDARY_PASSWORD,
      PROMPT_ENTRY_NAME_GROUP_LIST,
      PROMPT_ENTRY_NAME_BANNER,
      PROMPT_ENTRY_NAME_PIN,
      PROMPT_ENTRY_NAME_VERIFY_PIN
   };
   
   public enum PromptType {
      Prompt_Input,
      Prompt_Password,
      Prompt_Banner,
      Prompt_Combo,
      Prompt_Header,
      Prompt_Hidden,
      Prompt_CheckBox
   };
   
   public String label;
   public String name;
   public String value;
   public PromptType type;
   public boolean isEntryGroup;
   public boolean isEnabled;
   public boolean isVisible;
   public String[] comboKeys;
   public String[] comboValues;
   
   /**
    * Puts each field on its own line, and the text ends without a newline.
    */
   public String toString(){
      String retVal = "PromptEntry:\n";
      retVal += "label:" + label + "\n";
      retVal += "name: " + name + "\n";
      retVal += "value: " + value + "\n";
      retVal += "type: " + type + "\n";
      retVal += "isEntryGroup: " + isEntryGroup + "\n";
      retVal += "isEnabled: " + isEnabled + "\n";
      retVal += "isVisible: " + isVisible;
      return retVal;
   }

   /**
    * @returns label with trailing/leading spaces trimmed, or NULL if no label.
    */
   public String getTrimmedLabel()
   {
      // A null label stays null instead of throwing. Otherwise leading and trailing whitespace is
      // removed, so "  User  " becomes "User".
      if ( null == label ) {
         return null;
      } else {
         return label.trim();
      }
   }
   
}
