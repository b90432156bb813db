package unnamed;

import java.util.Calendar;
import java.util.Vector;

public final class Validator
{
	static
	{
		new Vector();
	}

	/**
	 * A contact is sendable only when it is non-null, has a session for its kind and is not
	 * blocked. Contacts of other kinds must also not be in status 6.
	 */
	public static boolean isSendable(Contact contact)
	{
		if (contact == null)
		{
			return false;
		}

		final Messenger imSuite = Messenger.getInstance();
		final LoginSession session = imSuite.getSession(contact.getKind());
		if (session == null)
		{
			return false;
		}

		if (contact.isBlocked())
		{
			return false;
		}

		// Kind 4 contacts skip the contact's own status check and depend on the messenger's status
		// instead: they are refused only while that status is 6 and the contact has details.
		if (contact.getKind() == 4)
		{
			if (imSuite.getStatus() == 6 && contact.hasDetails())
			{
				return false;
			}
			return true;
		}
		//If is offline or blocked it is not send able
		if (contact.getStatus() == 6 || contact.isBlocked())
		{
			return false;
		}
		return true;
	}

	/**
	 * Tests a string to determine whether or not it is a valid email address.
	 * Only a restricted set of characters is accepted in the local part and in
	 * the domain labels.
	 */
	public static boolean isValidEmail(byte kind, String s)
	{
		// cant do much with a null string
		if (s == null || s.trim().equals(""))
			return false;

		// we split the string at every '@'
		final String[] result = Rect.split(s, '@');

		// its invalid if there isnt 2 parts
		if (result.length != 2)
			return false;

		// dont allow empty strings
		if (result[0].equals("") || result[1].equals("") || result[1].indexOf('.') == -1)
		{
			return false;
		}

		// The local part may hold at most 64 characters and the domain at most 48. A longer part
		// fails even if its characters are valid.
		if (result[0].length() > 64 || result[1].length() > 48)
		{
			return false;
		}
		// check if the any special characters are used in local-part
		if (!hasValidChars(result[0]))
		{
			return false;
		}

		// one or more subdomains, separated by .
		final String[] subdomains = Rect.split(result[1], '.');

		// go through each of the subdomains
		for (int i = 0; i < subdomains.length; i++)
		{
			// we dont allow empty subdomains
			if (subdomains[i].length() == 0)
			{
				return false;
			}

			if (!hasValidChars(subdomains[i]))
			{
				return false;
			}

		}

		// everything is fine
		return true;
	}

	/**
	 * Characters outside the listed ASCII ranges pass, including every code above 0x7F. Only the
	 * listed ASCII punctuation and control-range codes are refused, and 0x27 and '-' and '.' are
	 * let through.
	 */
	private static boolean hasValidChars(String s)
	{
		// Letters, digits and '_' are always allowed. Other characters are
		// rejected if they fall in 0x20-0x26, 0x28-0x2C, 0x2F, 0x3A-0x40,
		// 0x5B-0x5E, 0x60 or 0x7B-0x7F.
		final char[] subdomains = new char[s.length()];
		s.getChars(0, s.length(), subdomains, 0);
		for (int i = 0; i < subdomains.length; i++)
		{
			if (!Character.isDigit(subdomains[i]) && !Character.isUpperCase(subdomains[i]) && !Character.isLowerCase(subdomains[i])
					&& subdomains[i] != '_')
			{
				if ((0x20 <= subdomains[i] && subdomains[i] <= 0x26) || (0x28 <= subdomains[i] && subdomains[i] <= 0x2C)
						|| subdomains[i] == 0x2F || (0x3A <= subdomains[i] && subdomains[i] <= 0x40)
						|| (0x5B <= subdomains[i] && subdomains[i] <= 0x5E || subdomains[i] == 0x60)
						|| (0x7B <= subdomains[i] && subdomains[i] <= 0x7F))
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Every protocol is reported as enabled.
	 */
	public static boolean isEnabled(byte protocol)
	{
		boolean enabled = true;
		return enabled;
	}

	/**
	 * Tests a string to determine whether or not it looks like an email
	 * address. The validation test has been relaxed from 'isValidEmail': any
	 * special characters are allowed, but there must be exactly one '@',
	 * non-blank parts on both sides of it, and the first two labels of the
	 * domain must not be blank.
	 * 
	 * @param s
	 *            the address to test for validity.
	 * 
	 * @return boolean true if the address is valid.
	 */
	public static boolean isValidEmailLoose(String s)
	{

		// cant do much with a null string
		if (s == null || s.trim().equals(""))
			return false;

		// we split the string at every '@'
		final String[] result = Rect.split(s, '@');

		// its invalid if there isnt 2 parts
		if (result.length != 2)
			return false;

		// dont allow empty strings
		if (result[0].trim().equals("") || result[1].trim().equals("") || result[1].indexOf('.') == -1)
			return false;

		// one or more subdomains, separated by .
		final String[] subdomains = Rect.split(result[1], '.');

		// must have at least two subdomains
		if (subdomains.length < 2)
			return false;

		// dont allow blank subdomains
		if (subdomains[0].trim().equals(""))
			return false;
		if (subdomains[1].trim().equals(""))
			return false;
		return true;
	}

	/**
	 * Expects day/month/year with a 1-based month. For example "31/12/1999" sets month 11. The
	 * date must fall strictly after 1 January 1900 and strictly before the present moment.
	 */
	public static boolean isValidDate(String text)
	{

		try
		{

			Calendar now, min, calendar;
			String[] data;

			// cant do much with a null string
			if (text == null || text.trim().equals(""))
				return false;

			// we split the string at every '/'
			data = Rect.split(text, '/');

			// shall be 3 parameters
			if (data.length != 3)
				return false;

			if (data[0].equals("") || data[1].equals("") || data[2].equals(""))
			{
				return false;
			}

			calendar = Calendar.getInstance();
			// A lenient Calendar rolls out-of-range fields over instead of rejecting them.
			// "32/1/2000" therefore becomes 1 February and is accepted. Non-numeric fields throw
			// and end up returning false.
			calendar.set(Calendar.DAY_OF_MONTH, Integer.valueOf(data[0]).intValue());
			calendar.set(Calendar.MONTH, Integer.valueOf(data[1]).intValue() - 1);
			calendar.set(Calendar.YEAR, Integer.valueOf(data[2]).intValue());
			calendar.getTime();

			min = Calendar.getInstance();
			// Only day, month and year are set, so the time of day stays at the current clock. An
			// input of 1/1/1900 is therefore not after min and is refused.
			min.set(Calendar.DAY_OF_MONTH, 1);
			min.set(Calendar.MONTH, 0);
			min.set(Calendar.YEAR, 1900);
			calendar.getTime();

			now = Calendar.getInstance();

			if (!calendar.before(now) || !calendar.after(min))
			{
				return false;
			}

		}
		catch (Throwable t)
		{
			return false;
		}
		// everything is fine
		return true;
	}

	/**
	 * Only ASCII digits are accepted, with a single '+' allowed only as the first character. An
	 * empty string returns true.
	 */
	public static boolean isNumeric(String input)
	{
		boolean isNumber = true;
		for (int i = 0; i < input.length(); i++)
		{
			final char character = input.charAt(i);
			if (character >= '0' && character <= '9' || character == '+' && i == 0)
			{
				continue;
			}
			isNumber = false;
			break;
		}
		return isNumber;
	}
}
