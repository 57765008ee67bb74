package com.brivolio.at.utils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Zip code, country and city out of a geocode answer. */
@RunWith(RobolectricTestRunner.class)
public class XmlUtilTest {
	private static final String GEOCODE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<GeocodeResponse><status>OK</status><result><type>street_address</type>"
			+ component("1600", "1600", "street_number")
			+ component("Mountain View", "MTV", "locality", "political")
			+ component("Santa Clara", "SC", "administrative_area_level_2", "political")
			+ component("United States", "US", "country", "political")
			+ component("94043", "94043", "postal_code")
			+ "</result></GeocodeResponse>";

	@Test
	public void readsZipCountryAndCityFromGeocodeXml() {
		assertEquals("94043", XmlUtil.parserZip(in(GEOCODE)));
		assertEquals("US", XmlUtil.parserCountry(in(GEOCODE)));
		assertEquals("MTV", XmlUtil.parserCity(in(GEOCODE)));
	}

	@Test
	public void skipsComponentsThatDoNotMatchAndGivesEmptyWithoutOne() {
		String xml = "<GeocodeResponse><result>"
				+ component("", "", "postal_code")
				+ component("Paris", "FR-PAR", "political", "locality")
				+ component("France", "FR", "political", "country")
				+ component("75001", "75001", "postal_code")
				+ component("Paris", "Paris", "locality", "political")
				+ "</result></GeocodeResponse>";
		assertEquals("75001", XmlUtil.parserZip(in(xml)));
		assertEquals("Paris", XmlUtil.parserCity(in(xml)));
		assertEquals("", XmlUtil.parserCountry(in(xml)));
		assertEquals("", XmlUtil.parserZip(in("<GeocodeResponse><status>ZERO_RESULTS</status>")));
	}

	private static String component(String longName, String shortName, String... types) {
		StringBuilder sb = new StringBuilder("<address_component><long_name>").append(longName)
				.append("</long_name><short_name>").append(shortName).append("</short_name>");
		for (String type : types) {
			sb.append("<type>").append(type).append("</type>");
		}
		return sb.append("</address_component>").toString();
	}

	private static InputStream in(String xml) {
		return new ByteArrayInputStream(xml.getBytes(UTF_8));
	}
}
