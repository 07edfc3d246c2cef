/*
 * Fetches the current temperature, weather code and day flag for one fixed location from an
 * Open-Meteo forecast URL, checks the JSON, and keeps the result as an immutable value whose
 * observation time is in epoch milliseconds. fetch reads a size-capped body and passes it to parse
 * along with the current clock. The static helpers turn a stored code into a symbol or label and
 * judge a stored time as stale or expired.
 */
package com.bravonor.frontpage.tablet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class FrontWeatherData {
	static final long HOUR = 60L * 60L * 1_000L;
	/**
	 * The frontpage.weather.origin system property can override the origin; timeformat=unixtime
	 * makes current.time arrive in seconds, which parse converts to milliseconds.
	 */
	static final String URL_STRING = System.getProperty("frontpage.weather.origin", "https://api.open-meteo.com")
		+ "/v1/forecast?"
		+ "latitude=44.86&longitude=-92.62&current=temperature_2m,weather_code,is_day"
		+ "&temperature_unit=fahrenheit&timeformat=unixtime&timezone=America%2FChicago&forecast_days=1";

	final double temperature;
	final int code;
	final boolean day;
	final long observed;

	FrontWeatherData(double temperature, int code, boolean day, long observed) {
		this.temperature = temperature;
		this.code = code;
		this.day = day;
		this.observed = observed;
	}

	static FrontWeatherData parse(String text, long now) throws Exception {
		JSONObject root = new JSONObject(text);
		JSONObject current = root.getJSONObject("current");
		// The unit is checked before any value is used, so a Celsius response fails instead of
		// being shown as Fahrenheit.
		if (!"°F".equals(root.getJSONObject("current_units")
			.getString("temperature_2m")))
			throw new IOException("Unexpected temperature unit");
		double temperature = current.getDouble("temperature_2m");
		int code = current.getInt("weather_code");
		int day = current.getInt("is_day");
		long observed = current.getLong("time");
		// The time bounds are in seconds: with now = 1_700_000_000_000 ms, observed must lie
		// between 1_699_913_600 and 1_700_000_900, at most a day old and at most 15 minutes ahead.
		if (!Double.isFinite(temperature) || temperature < -150 || temperature > 160
			|| code < 0 || code > 99 || (day != 0 && day != 1)
			|| observed <= 0 || observed > now / 1_000L + 900
			|| observed < now / 1_000L - 24L * 60 * 60)
			throw new IOException("Invalid or outdated weather");
		return new FrontWeatherData(temperature, code, day == 1, observed * 1_000L);
	}

	static FrontWeatherData fetch() throws Exception {
		HttpsURLConnection connection = (HttpsURLConnection) new URL(URL_STRING)
			.openConnection();
		try {
			connection.setConnectTimeout(10_000);
			connection.setReadTimeout(10_000);
			// Redirects are not followed, so a 3xx reply fails the HTTP_OK check and throws.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestProperty("Accept", "application/json");
			if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK)
				throw new IOException("Weather unavailable");
			try (InputStream input = connection.getInputStream();
				ByteArrayOutputStream output = new ByteArrayOutputStream()) {
				byte[] buffer = new byte[2_048];
				for (int read; (read = input.read(buffer)) != -1; ) {
					// The limit is checked before each write, so the buffered body never exceeds
					// 32_768 bytes.
					if (output.size() + read > 32_768)
						throw new IOException("Weather response too large");
					output.write(buffer, 0, read);
				}
				return parse(output.toString(StandardCharsets.UTF_8.name()),
					System.currentTimeMillis());
			}
		} finally {
			connection.disconnect();
		}
	}

	static String symbol(int code, boolean day) {
		if (code == 0) return day ? "☀" : "☽";
		if (code <= 3) return "☁";
		if (code == 45 || code == 48) return "☰";
		// Snow (71-77, 85, 86) and thunder (95 and up) are tested before the wider 51-82 rain
		// range, so 73 gives snow while 80 gives rain; codes such as 4 or 90 fall through to the
		// fallback.
		if (code >= 71 && code <= 77 || code == 85 || code == 86) return "❄";
		if (code >= 95) return "⚡";
		if (code >= 51 && code <= 82) return "☂";
		return "?";
	}

	static String condition(int code) {
		if (code == 0) return "Clear";
		if (code <= 2) return "Partly cloudy";
		if (code == 3) return "Overcast";
		if (code == 45 || code == 48) return "Fog";
		if (code >= 71 && code <= 77 || code == 85 || code == 86) return "Snow";
		if (code >= 95) return "Thunderstorms";
		if (code >= 51 && code <= 82) return "Rain";
		return "Weather";
	}

	/**
	 * Both checks reject a zero time and one more than 15 minutes in the future; expired allows 24
	 * hours of age and stale only two, so a reading 3 hours old is stale but not expired.
	 */
	static boolean expired(long observed, long now) {
		return observed <= 0 || now - observed > 24L * 60 * 60 * 1_000
			|| observed > now + 15L * 60 * 1_000;
	}

	static boolean stale(long observed, long now) {
		return observed <= 0 || now - observed > 2L * HOUR
			|| observed > now + 15L * 60 * 1_000;
	}
}
