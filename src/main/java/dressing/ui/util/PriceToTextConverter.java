/*
 * convertPriceToText splits the absolute amount into whole dinars and millimes. toWords then
 * writes each part by peeling off milliards, millions and thousands, handing each group of up to
 * three digits to below1000 and below100. Only the trailing group gets last=true, which decides
 * the plural s of cents and quatre-vingts.
 */
package dressing.ui.util;

/** An amount in dinars and millimes written out in French words, as a quote's total is written. */
public class PriceToTextConverter {

	private static final String[] UNITS = { "zéro", "un", "deux", "trois", "quatre", "cinq", "six", "sept", "huit",
			"neuf", "dix", "onze", "douze", "treize", "quatorze", "quinze", "seize", "dix-sept", "dix-huit",
			"dix-neuf" };
	/**
	 * Seventy and ninety reuse soixante and quatre-vingt with 10 to 19 added, so entries 7 and 9
	 * repeat entries 6 and 8.
	 */
	private static final String[] TENS = { "", "", "vingt", "trente", "quarante", "cinquante", "soixante",
			"soixante", "quatre-vingt", "quatre-vingt" };

	/**
	 * @param withCurrency adds the units: "cent vingt dinars et cinq cents millimes"; without them
	 *                     "cent vingt virgule cinq cents".
	 */
	public static String convertPriceToText(double price, boolean withCurrency) {
		// Rounding to whole millimes before splitting avoids float remainders: 12.3456 gives 12346
		// millimes, so 12 dinars and 346 millimes.
		long totalMillimes = Math.round(Math.abs(price) * 1000);
		long dinars = totalMillimes / 1000;
		int millimes = (int) (totalMillimes % 1000);
		StringBuilder sb = new StringBuilder();
		// No moins when the amount rounds to zero.
		if (price < 0 && totalMillimes > 0) {
			sb.append("moins ");
		}
		sb.append(toWords(dinars));
		if (withCurrency) {
			sb.append(dinars > 1 ? " dinars" : " dinar");
			if (millimes > 0) {
				sb.append(" et ").append(toWords(millimes)).append(millimes > 1 ? " millimes" : " millime");
			}
		} else if (millimes > 0) {
			sb.append(" virgule ").append(toWords(millimes));
		}
		return sb.toString();
	}

	static String toWords(long n) {
		if (n == 0) {
			return UNITS[0];
		}
		StringBuilder sb = new StringBuilder();
		long[] scales = { 1_000_000_000L, 1_000_000L, 1000L };
		String[] names = { "milliard", "million", "mille" };
		for (int i = 0; i < scales.length; i++) {
			long count = n / scales[i];
			if (count > 0) {
				// Mille is never preceded by un and never plural, e.g. 2000 gives deux mille.
				if (i == 2) {
					if (count > 1) {
						sb.append(below1000((int) count, false)).append(' ');
					}
					sb.append("mille");
				} else {
					sb.append(below1000((int) count, false)).append(' ').append(names[i]).append(count > 1 ? "s" : "");
				}
				sb.append(' ');
				n %= scales[i];
			}
		}
		if (n > 0) {
			sb.append(below1000((int) n, true));
		}
		return sb.toString().trim();
	}

	/** 1..999; "cents" and "quatre-vingts" take their s only at the end of the number. */
	private static String below1000(int n, boolean last) {
		StringBuilder sb = new StringBuilder();
		int hundreds = n / 100;
		int rest = n % 100;
		if (hundreds > 0) {
			if (hundreds > 1) {
				sb.append(UNITS[hundreds]).append(' ');
			}
			sb.append("cent");
			if (hundreds > 1 && rest == 0 && last) {
				sb.append('s');
			}
			if (rest > 0) {
				sb.append(' ');
			}
		}
		if (rest > 0) {
			sb.append(below100(rest, last));
		}
		return sb.toString();
	}

	private static String below100(int n, boolean last) {
		if (n < 20) {
			return UNITS[n];
		}
		int tens = n / 10;
		int units = n % 10;
		if (tens == 7 || tens == 9) {
			// e.g. 77: tens 7, units 17, giving soixante-dix-sept; 71 gives soixante et onze.
			units += 10;
		}
		String word = TENS[tens];
		if (units == 0) {
			return tens == 8 && last ? word + "s" : word;
		}
		// Et joins un and onze except after quatre-vingt: 81 gives quatre-vingt-un.
		if ((units == 1 || units == 11) && tens != 8 && tens != 9) {
			return word + " et " + UNITS[units];
		}
		return word + "-" + UNITS[units];
	}
}
