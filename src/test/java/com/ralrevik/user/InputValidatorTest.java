/*
 * Plain JUnit checks of InputValidator's static helpers, with no Android runtime. The first test
 * pins the thresholds of the length, password, email and phone grades. The second checks that
 * validateRegistration returns -1 when every check passes. Otherwise it returns the string
 * resource id of the first failing check, in this order: email, password, repeated password, first
 * name, last name, birth date, mobile, terms.
 */
package com.ralrevik.user;

import static org.junit.Assert.assertEquals;

import com.ralrevik.playe.R;

import org.junit.Test;

public class InputValidatorTest {

    @Test
    public void levelsAndStatuses() {
        // Length grades step at 6, 9 and 10 characters: 5 gives 0, 6 gives 1, 9 gives 2 and 10
        // gives 3. null counts as 0.
        assertEquals(0, InputValidator.getLengthLevel(null));
        assertEquals(0, InputValidator.getLengthLevel("12345"));
        assertEquals(1, InputValidator.getLengthLevel("123456"));
        assertEquals(2, InputValidator.getLengthLevel("123456789"));
        assertEquals(3, InputValidator.getLengthLevel("1234567890"));
        // An empty password grades 0, one or two letters grade 1 and six letters grade 3.
        assertEquals(0, InputValidator.getPasswordLevel(""));
        assertEquals(1, InputValidator.getPasswordLevel("a"));
        assertEquals(1, InputValidator.getPasswordLevel("ab"));
        assertEquals(3, InputValidator.getPasswordLevel("abcdef"));
        assertEquals(0, InputValidator.getEmailStatus(""));
        // A trailing space and word drop an address to 1, while a full address with a plus tag and
        // a subdomain grades 2.
        assertEquals(1, InputValidator.getEmailStatus("a@b.com x"));
        assertEquals(2, InputValidator.getEmailStatus("first.last+tag@mail.example.com"));
        // The phone grade rises from 2 to 3 at six digits.
        assertEquals(2, InputValidator.getPhoneStatus("12345"));
        assertEquals(3, InputValidator.getPhoneStatus("123456"));
    }

    private static int check(String email, String pwd, String again, String first, String last,
                             boolean birth, String mobile, boolean terms) {
        return InputValidator.validateRegistration(email, pwd, again, first, last, birth, mobile, terms);
    }

    @Test
    public void registrationReportsTheFirstFailingCheck() {
        assertEquals(-1, check("a@b.com", "secret1", "secret1", "Ann", "Lee", true, "12345678", true));
        // A null field is skipped, not failed. All nulls, with birth date and terms set and an
        // empty mobile, pass.
        assertEquals(-1, check(null, null, null, null, null, true, "", true));
        assertEquals(R.string.STR_INPUT_EMAIL, check("", "", "x", "", "", false, "1", false));
        assertEquals(R.string.STR_EMAIL_CONSISTS, check("bad", "", "x", "", "", false, "1", false));
        assertEquals(R.string.STR_INPUT_PASSWORD, check("a@b.com", "", "x", "", "", false, "1", false));
        assertEquals(R.string.STR_PASSWORD_LIMIT, check("a@b.com", "abc", "x", "", "", false, "1", false));
        assertEquals(R.string.STR_INPUT_PASSWORD_AGAIN, check("a@b.com", "secret1", "", "", "", false, "1", false));
        assertEquals(R.string.STR_SRC_DIFFERENT_PASSWORD, check("a@b.com", "secret1", "secret2", "", "", false, "1", false));
        // Null email and passwords are skipped here, so an empty first name is the first failure.
        assertEquals(R.string.STR_INPUT_FIRST_NAME, check(null, null, null, "", "", false, "1", false));
        assertEquals(R.string.STR_INPUT_LAST_MAME, check(null, null, null, "Ann", "", false, "1", false));
        // A null last name is skipped, so the unset birth flag fails next.
        assertEquals(R.string.STR_INPUT_BIRTH_DATE, check(null, null, null, "Ann", null, false, "1", false));
        // A one-digit mobile fails its length check, while an empty one (622) or null one (633)
        // does not.
        assertEquals(R.string.STR_PHONE_NUMER_LIMIT, check(null, null, null, null, null, true, "1", false));
        assertEquals(R.string.STR_AGREE_TERMS, check(null, null, null, null, null, true, null, false));
    }
}
