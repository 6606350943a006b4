/*
 * Pull-parses XML streams read as UTF-8 into lists of car positions or car descriptions. Both
 * methods walk every event to the end of the document and remember the text of known child tags.
 * Each time a car end tag closes, they emit one object.
 */
package eu.rallanor.utils;

import android.util.Xml;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import eu.rallanor.data.Other;
import eu.rallanor.data.OtherLocation;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class MyXmlParser {

	public MyXmlParser() {

	}

	/**
	 * A missing distance or speed defaults to "0", and a missing date, lat or lon to an empty
	 * string. Values are not cleared after a car, so a later car that lacks a tag keeps the
	 * previous car's value. The returned list is immutable.
	 */
	public List<OtherLocation> getLocations(InputStream in)
			throws XmlPullParserException, IOException {
		ImmutableList.Builder<OtherLocation> builder = ImmutableList.builder();
		String name;
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		int eventType = parser.getEventType();
		String date = "";
		String lat = "";
		String lon = "";
		String dist = "0";
		String speed = "0";
		while (eventType != XmlPullParser.END_DOCUMENT) {
			name = parser.getName();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if ("date".equals(name)) {
					// nextText leaves the parser on this element's end tag, and the loop's next
					// call then moves past it.
					date = parser.nextText();
				} else if ("lat".equals(name)) {
					lat = parser.nextText();
				} else if ("lon".equals(name)) {
					lon = parser.nextText();
				} else if ("distance".equals(name)) {
					dist = parser.nextText();
				} else if ("speed".equals(name)) {
					speed = parser.nextText();
				}
				break;
			case XmlPullParser.END_TAG:
				if ("car".equals(name)) {
					OtherLocation loc = new OtherLocation(date, lat, lon, dist,
							speed);
					builder.add(loc);
				}
				break;
			default:
				break;
			}
			eventType = parser.next();
		}
		return builder.build();
	}

	/**
	 * Unlike getLocations, the three fields are cleared after each car, so a car without a tag
	 * gets an empty string. The returned list is mutable.
	 */
	public List<Other> getCars(InputStream in)
			throws XmlPullParserException, IOException {
		String name;
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, "UTF-8");
		List<Other> cars = Lists.newArrayList();
		int eventType = parser.getEventType();
		String caption = "";
		String email = "";
		String rfid = "";
		while (eventType != XmlPullParser.END_DOCUMENT) {
			name = parser.getName();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if ("email".equals(name)) {
					// Text is taken only when the very next event is text, so an empty element
					// such as <email/> leaves the field unchanged.
					int nType = parser.next();
					if (nType != XmlPullParser.END_DOCUMENT
							&& XmlPullParser.TEXT == parser.getEventType()) {
						email = parser.getText();
					}
				} else if ("caption".equals(name)) {
					int nType = parser.next();
					if (nType != XmlPullParser.END_DOCUMENT
							&& XmlPullParser.TEXT == parser.getEventType()) {
						caption = parser.getText();
					}
				} else if ("reg_number".equals(name)) {
					parser.next();
				} else if ("id_name".equals(name)) {
					int nType = parser.next();
					if (nType != XmlPullParser.END_DOCUMENT
							&& XmlPullParser.TEXT == parser.getEventType()) {
						rfid = parser.getText();
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if ("car".equals(name)) {
					cars.add(new Other(caption, rfid, email));
					caption = "";
					email = "";
					rfid = "";
				}
				break;
			default:
				break;
			}
			eventType = parser.next();
		}
		return cars;
	}

}
