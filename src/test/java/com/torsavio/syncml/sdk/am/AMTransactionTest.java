package com.torsavio.syncml.sdk.am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

/**
 * The AM wire format: requests as "name=value\r\n" lines, replies parsed into the typed getters.
 */
public class AMTransactionTest {

    @Test
    public void checkUserAndCreateAccountEncodeToTheServersLines() {
        AMTransaction check = AMTransaction.createCheckUser("15551230000", "2.0.1");
        assertEquals("version=1.1\r\noperation=1\r\nnumber=15551230000\r\nclientver=2.0.1\r\n",
                check.getRequest());

        // Built the way AmTask builds a create-account request; the absent e-mail is left out.
        AMTransaction create = AMTransaction.createCreateNew();
        create.setNumber("15551230000");
        create.setPin("1234");
        create.setPinSms(true);
        create.setDeviceId("IMEI:490154203237518");
        create.setDeviceModel("Pixel");
        create.setClientVersion("2.0.1");
        create.setBaseModel("generic");
        create.setEmail(null);
        create.setSubscriberId("310260000000000");
        create.setPlatform("android");
        assertEquals("version=1.1\r\noperation=2\r\nnumber=15551230000\r\npin=1234\r\npinsms=1\r\n"
                + "device_id=IMEI:490154203237518\r\ndevice_model=Pixel\r\nclientver=2.0.1\r\n"
                + "base_model=generic\r\nsid=310260000000000\r\nplatform=android\r\n",
                create.getRequest());
    }

    @Test
    public void replyFieldsParseIntoTheTypedGetters() {
        AMTransaction tx = AMTransaction.createCreateNew();
        // The last line has no line end; a value may hold '='.
        tx.setResponse("result=0\r\nusername=u17\r\npin=4321\r\nexpire_dt=20301231T120000Z\r\n"
                + "status=1\r\nurl=http://127.0.0.1/u?a=b");

        assertEquals(AMTransaction.RESULT_OK, tx.getResult());
        assertEquals("u17", tx.getUserName());
        assertTrue(tx.hasPin());
        assertEquals("4321", tx.getPin());
        assertEquals(1, tx.getStatus());
        assertEquals("http://127.0.0.1/u?a=b", tx.getUrl());
        assertTrue(tx.isExpirationDate());
        Calendar expiry = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        expiry.clear();
        expiry.set(2030, Calendar.DECEMBER, 31, 12, 0, 0);
        assertEquals(expiry.getTime(), tx.getExpirationDate());

        // "0" means no expiration date.
        tx.setResponse("result=0\r\nusername=u17\r\nexpire_dt=0\r\n");
        assertFalse(tx.isExpirationDate());
        assertFalse(tx.hasPin());
    }

    @Test
    public void nonZeroResultIsReported() {
        AMTransaction tx = AMTransaction.createCheckUser("15551230000", "2.0.1");
        tx.setResponse("result=3\r\n");
        assertEquals(AMTransaction.RESULT_WRONG_PIN, tx.getResult());
    }
}
