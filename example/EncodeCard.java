import com.zentalio.smartcard.CardEncoder;
import com.zentalio.smartcard.bean.Constants;
import com.zentalio.smartcard.bean.EncoderConfig;
import com.zentalio.smartcard.bean.PeriodPassProduct;
import com.zentalio.smartcard.bean.ProductBase;
import com.zentalio.smartcard.bean.StoredValueProduct;
import java.util.List;

/**
 * Encodes a card with two products on the stand-in reader and prints what it reads back.
 * Started by the README's example command.
 */
public class EncodeCard {

    /**
     * Clears the card before encoding, so only the two products built here end up on it; the read
     * back is printed as the card's toString form.
     */
    public static void main(String[] args) throws Exception {
        EncoderConfig config = new EncoderConfig();
        config.setAgencyID(7);
        config.setPrioritiesAndConfigurationType(1);
        config.setEndOfTransitDayDESFire(0);
        config.setEquipmentID(1234L);
        config.setPrintedIDFileVersion(1);
        config.setCardPropertiesFileVersion(4);
        config.setProductListFileVersion(3);
        config.setProductFileVersion(3);
        config.setTransferFileVersion(1);
        config.setJournalFileVersion(2);

        // The locked form of the card's keys, as CardEncoder.main logs it for the factory keys.
        String key = "66 E9 4B D4 EF 8A 2C 3B 88 4C FA 59 CA 34 2B 2E";
        // The same locked key string is passed for each of the three key parameters.
        CardEncoder encoder = new CardEncoder("HID OMNIKEY 5427 CK", config, key, key, key);

        StoredValueProduct storedValue = new StoredValueProduct();
        storedValue.setProductType(Constants.ProductType.STORED_VALUE.getProductType());
        storedValue.setDesignator(0x1F);
        storedValue.setRemainingValue(2500);

        PeriodPassProduct periodPass = new PeriodPassProduct();
        periodPass.setProductType(Constants.ProductType.PERIOD_PASS.getProductType());
        periodPass.setDesignator(5);
        periodPass.setDays(30);

        // encodeCard throws on a card that is already encoded, as CardBasedJobsTest shows, so the
        // clear has to come first.
        encoder.adminClearCard();
        List<ProductBase> products = List.of(storedValue, periodPass);
        // After the first argument come preferred language 0 and accessibility flags 0, the order
        // CardBasedJobsTest reads back.
        encoder.encodeCard(1, 0, 0, products);
        System.out.println(encoder.readCard(true));
    }
}
