package com.pelvaro.work.security;

import com.pelvaro.work.MAM.encryption.WorxCrypto;
import com.pelvaro.work.log.Logger;

/**
 * This class is the secure vault to store the  items
 */

public class SecretVault {

    /**
     * Wraps one vault id. Every operation holds a lock owned by this instance, so two instances
     * with the same id do not serialize against each other.
     */
    final private static Logger logger = Logger.getLogger("SecretVault");

    //variable for receiving the id while constructing the object
    private final long id;

    //variable for accessLock to prevent threads from competing for vault resources
    private final Object accessLock = new Object();

    //constructor to assign id
    public SecretVault(long id) {
        this.id = id;
    }

    /**
     * Obtains the item from the vault
     *
     * @param itemName of the item to obtain from the vault
     * @return item
     */
    public byte[] getValue(String itemName) {
        synchronized (accessLock) {
            // Returns whatever WorxCrypto gives for the item, unchanged.
            byte[] returnValue = WorxCrypto.getItemValue(id, itemName);
            SecretVaultUtil.secureVaultLog(logger, "getValue(id,itemName) called  with id=" + id + ", itemName=" + itemName);
            return returnValue;
        }
    }

    /**
     * Sets items to the vault
     *
     * @param itemName of the item to set to the vault
     * @param value data to store
     * @return true if item is set to the vault , false if not
     */
    public boolean setValue(String itemName, byte[] value) {
        synchronized (accessLock) {
            // The logged result is the one WorxCrypto returned. Nothing is retried here.
            boolean returnValue = WorxCrypto.setItemValue(id, itemName, value);
            SecretVaultUtil.secureVaultLog(logger, "setValue(itemName,data) called  with id=" + id + ", itemName=" + itemName + "and returnValue=" + returnValue);
            return returnValue;
        }
    }

    /**
     * Deletes items from the vault
     *
     * @param itemName of the item to delete
     * @return true if item is deleted from the vault, false if not
     */
    public boolean deleteItem(String itemName) {
        synchronized (accessLock) {
            boolean returnValue = WorxCrypto.deleteItemFromVault(id, itemName);
            SecretVaultUtil.secureVaultLog(logger, "deleteItem(id,itemName) called with id=" + id + ", itemName=" + itemName + " and returnValue=" + returnValue);
            return returnValue;
        }
    }

    /**
     * Closes the vault
     *
     * @return true if vault is closed successfully, false if not
     */
    public boolean close() {
        synchronized (accessLock) {
            boolean returnValue = WorxCrypto.closeVault(id);
            SecretVaultUtil.secureVaultLog(logger, "close(id) called with id=" + id + " and returnValue=" + returnValue);
            return returnValue;
        }
    }
}
