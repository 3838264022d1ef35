package CTOS;

import static CTOS.Kms2TestSupport.PAN;
import static CTOS.Kms2TestSupport.TDES_KEY;
import static CTOS.Kms2TestSupport.crypt;
import static CTOS.Kms2TestSupport.hex;
import static CTOS.Kms2TestSupport.keyBlock;
import static CTOS.Kms2TestSupport.onWorker;
import static CTOS.Kms2TestSupport.pressKeys;
import static CTOS.Kms2TestSupport.standIn;
import static CTOS.Kms2TestSupport.tdesPin;
import static CTOS.Kms2TestSupport.writeTr31;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import kms2standin.Kms2StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class CtKMS2KeypadPinTest {
    private static final byte[] SESSION_KEY = hex("0F1E2D3C4B5A69788796A5B4C3D2E1F0");

    private static void pinSettings(CtKMS2SymmetryKey.AbstractSymmetryKey key) {
        key.setPinInfo(CtKMS2SymmetryKey.PIN_BLOCKTYPE_ANSI_X9_8_ISO_0, (byte) 12, (byte) 4);
        key.setPinControl((byte) 1, 30, 10);
        key.setPAN(PAN.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    @Config(qualifiers = "12key")
    public void keypadPinUnderFixedMkskAndDukptKeys() throws Exception {
        Kms2StandIn standIn = standIn(10);
        writeTr31(1, 1, keyBlock("P0", 'T', 1, TDES_KEY, new byte[0], null));
        writeTr31(2, 1, keyBlock("B1", 'T', 1, TDES_KEY, hex("FFFF9876543210E00000"), null));

        CtKMS2FixedKey fixed = new CtKMS2FixedKey(1, 1);
        pinSettings(fixed);
        pressKeys(standIn, "1234A");
        assertEquals("1234", tdesPin(TDES_KEY, onWorker(fixed::getPinFromKbd)));

        CtKMS2MKSK mksk = new CtKMS2MKSK(1, 1);
        mksk.setSK(crypt("DESede/ECB/NoPadding", TDES_KEY, true, null, SESSION_KEY));
        pinSettings(mksk);
        pressKeys(standIn, "98765A");
        assertEquals("98765", tdesPin(SESSION_KEY, onWorker(mksk::getPinFromKbd)));

        CtKMS2Dukpt dukpt = new CtKMS2Dukpt(2, 1);
        pinSettings(dukpt);
        pressKeys(standIn, "4321A");
        assertEquals("4321", tdesPin(TDES_KEY, onWorker(dukpt::getPinFromKbd)));
        assertArrayEquals(hex("FFFF9876543210E00001"), dukpt.getKSN());
    }

    @Test
    public void aDeviceWithoutKeypadRefusesKeypadEntry() throws Exception {
        standIn(10);
        CtKMS2FixedKey fixed = new CtKMS2FixedKey(1, 1);
        try {
            onWorker(fixed::getPinFromKbd);
            fail();
        } catch (CtKMS2Exception e) {
            assertEquals(10672, e.getErrorCode());
        }
    }
}
