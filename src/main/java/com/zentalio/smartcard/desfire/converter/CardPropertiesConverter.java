/*
 * Brings a card properties file up to the version set in EncoderConfig. A file already at or above
 * that version is returned as is. Otherwise a CardPropertiesFileV4 is built by copying the shared
 * fields and taking two pass counts from the configuration. No target version but 4 is supported.
 */
package com.zentalio.smartcard.desfire.converter;

import com.zentalio.smartcard.bean.EncoderConfig;
import com.zentalio.smartcard.desfire.file.CardPropertiesFile;
import com.zentalio.smartcard.desfire.file.v4.CardPropertiesFileV4;
import com.zentalio.smartcard.exception.CardEncoderException;

import java.util.logging.Logger;

public class CardPropertiesConverter {

    private static final Logger log = Logger.getLogger(CardPropertiesConverter.class.getName());
    
    /**
     * Package-private and set once by the constructor; supplies the target version and the
     * pay-as-you-go and bonus pass counts.
     */
    EncoderConfig encoderConfig;
    
    public CardPropertiesConverter(EncoderConfig encoderConfig)
    {
        this.encoderConfig = encoderConfig;
    }
    
    public CardPropertiesFile updateVersion(CardPropertiesFile cardPropertiesFile) throws CardEncoderException
    {
        CardPropertiesFile updatedFile = null;
        
        // Versions never go down: with target 4, a file at 4 or 5 comes back as the same object,
        // while a file at 3 is rebuilt.
        if(cardPropertiesFile.getFileVersion() >= encoderConfig.getCardPropertiesFileVersion())
        {
            updatedFile = cardPropertiesFile;            
        }
        else
        {
            // The switch is on the target, not the source version, so any older file upgrades
            // straight to 4; a target of 5 for a file at 3 throws.
            switch(encoderConfig.getCardPropertiesFileVersion())
            {
                case 4:

                    updatedFile = new CardPropertiesFileV4();
                    updatedFile.setUserProfile(cardPropertiesFile.getUserProfile());
                    updatedFile.setCardExpirationDate(cardPropertiesFile.getCardExpirationDate());
                    updatedFile.setUserProfileExpirationDate(cardPropertiesFile.getUserProfileExpirationDate());
                    updatedFile.setAgencyID(cardPropertiesFile.getAgencyID());
                    updatedFile.setSecurityCode(cardPropertiesFile.getSecurityCode());
                    updatedFile.setMfgId(cardPropertiesFile.getMfgId());
                    updatedFile.setEquipmentType(cardPropertiesFile.getEquipmentType());
                    updatedFile.setEquipmentId(cardPropertiesFile.getEquipmentId());
                    updatedFile.setNumberOfTransfers(cardPropertiesFile.getNumberOfTransfers());
                    updatedFile.setNumberOfProducts(cardPropertiesFile.getNumberOfProducts());
                    updatedFile.setNumberOfPurses(cardPropertiesFile.getNumberOfPurses());
                    ((CardPropertiesFileV4) updatedFile).setNumberOfPayAsYouGoPasses(encoderConfig.getNumberOfPayAsYouGoPasses());
                    ((CardPropertiesFileV4) updatedFile).setNumberOfBonusPasses(encoderConfig.getNumberOfBonusPasses());
                        break;
                default:
                    throw new CardEncoderException("Unsupported upgrade to Card Properties File Version " + encoderConfig.getCardPropertiesFileVersion());
            }
        }
        
        return updatedFile;
    }
}
