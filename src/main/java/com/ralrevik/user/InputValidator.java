/*
 * Checks sign-up input by mapping each field to a level or status code. validateRegistration runs
 * its checks in a fixed order (email, password, repeated password, names, birth date, phone,
 * terms) and returns the string resource id of the first failure, or -1 when every check passes. A
 * null argument skips its own check.
 */
package com.ralrevik.user;

import com.ralrevik.playe.R;

public class InputValidator {

	/**
	 * Grades a password by length: null or under 6 gives 0, exactly 6 gives 1, 7 to 9 gives 2, and
	 * 10 or more gives 3.
	 */
	public static int getLengthLevel(String pwd) {
		if (pwd == null || pwd.length() < 6)
			return 0;
		if (pwd.length() <= 6)
			return 1;
		else if (pwd.length() <= 9)
			return 2;
		return 3;
	}

	/**
	 * Returns 0 for null or empty, 1 for lengths 1 to 5, and 3 for any other length.
	 */
	public static int getPasswordLevel(String pwd) {
		int level = 0;
		if (pwd != null) {
			int length = pwd.length();
			if (length >= 1) {
				level = length < 6 ? 1 : 3;
			}
		}
		return level;
	}

	public static int getEmailStatus(String email) {
		if (email == null || email.length() <= 0)
			return 0;

		if (!email
				.matches("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*")) {
			return 1;
		}

		return 2;
	}

	/**
	 * Returns 0 for null or empty input, 2 for 1 to 5 characters, and 3 for 6 or more.
	 */
	public static int getPhoneStatus(String phone) {
		if (phone == null || phone.length() <= 0)
			return 0;

		if (phone.length() < 6) {
			return 2;
		}

		return 3;
	}

	public static int validateRegistration(String email, String pwd,
			String pwdAgain, String first, String last, boolean hasBirthDate,
			String mobile, boolean agreeTerms) {
		// The value -1 means no problem has been found yet, and each later check runs only while
		// it is still negative.
		int stringRes = -1;
		int stringTip;

		// verify email
		if (email != null) {
			switch (InputValidator.getEmailStatus(email)) {
			case 0:
				stringTip = R.string.STR_INPUT_EMAIL;
				stringRes = stringTip;
				break;
			case 1:
				stringTip = R.string.STR_EMAIL_CONSISTS;
				stringRes = stringTip;
				break;
			}
		}

		// verify password
		if (stringRes < 0 && pwd != null) {
			int passwordLevel = InputValidator.getPasswordLevel(pwd);
			switch (passwordLevel) {
			case 0:
				stringTip = R.string.STR_INPUT_PASSWORD;
				stringRes = stringTip;
				break;
			case 1:
				stringTip = R.string.STR_PASSWORD_LIMIT;
				stringRes = stringTip;
				break;
			case 2:
				stringTip = R.string.STR_PASSWORD_CONSISTS;
				stringRes = stringTip;
				break;
			}
		}

		// verify the password again
		if (stringRes < 0 && pwd != null && pwdAgain != null) {
			int passwordAgainLevel = InputValidator.getPasswordLevel(pwdAgain);
			if (passwordAgainLevel == 0) {
				stringTip = R.string.STR_INPUT_PASSWORD_AGAIN;
				stringRes = stringTip;
			} else {
				if (!pwd.equals(pwdAgain)) {
					stringTip = R.string.STR_SRC_DIFFERENT_PASSWORD;
					stringRes = stringTip;
				}
			}
		}

		// verify input first name
		if (stringRes < 0 && first != null && last != null) {
			// The name check needs both names to be non-null, and an empty first name is reported
			// before the last name is looked at.
			if (first.length() <= 0) {
				stringTip = R.string.STR_INPUT_FIRST_NAME;
				stringRes = stringTip;
			} else {
				if (last.length() <= 0) {
					stringTip = R.string.STR_INPUT_LAST_MAME;
					stringRes = stringTip;
				}
			}
		}

		// verify input birth date
		if (stringRes < 0 && hasBirthDate == false) {
			stringTip = R.string.STR_INPUT_BIRTH_DATE;
			stringRes = stringTip;
		}

		// verify phone number
		if (stringRes < 0 && mobile != null) {
			// Only status 2 is rejected, so an empty mobile number passes this check.
			switch (InputValidator.getPhoneStatus(mobile)) {
			case 2:
				stringTip = R.string.STR_PHONE_NUMER_LIMIT;
				stringRes = stringTip;
				break;
			}
		}

		if (stringRes < 0 && agreeTerms == false) {
			stringTip = R.string.STR_AGREE_TERMS;
			stringRes = stringTip;
		}
		return stringRes;
	}
}
