/*
 * Reads an image's metadata with the metadata-extractor library and fills a Telemetry object from
 * its JPEG, GPS, EXIF sub-IFD and XMP directories. readTelemetry returns null when the file is
 * missing or has no GPS location. Otherwise it passes image dimensions, GPS coordinates and focal
 * length to Telemetry setters, then walks the XMP properties and routes the drone-dji yaw, pitch,
 * roll and altitude values through parseDoubleOrZero.
 */
package main.java.com.mz_map_adjunct.util;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.properties.XMPPropertyInfo;
import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;
import com.drew.metadata.jpeg.JpegDirectory;
import com.drew.metadata.xmp.XmpDirectory;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

public class MetaParser {
	/**
	 * Returns 0.0 for null, empty or unparsable text, printing the stack trace in the last case,
	 * so a malformed XMP value such as "abc" becomes 0.0 instead of aborting the property loop.
	 */
	private static double parseDoubleOrZero(String s) {
		if (s != null && s.length() > 0) {
			try {
				return Double.parseDouble(s);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 0.0D;
	}

	/**
	 * Result object of readTelemetry; pitch and yaw are the values it hands back through getters.
	 */
	public static class Telemetry {
		// 偏航
		private double yaw;
		// 俯仰
		private double pitch;

		public double getPitch() {
			return pitch;
		}

		public double getYaw() {
			return yaw;
		}

		public void setPitch(double pitch) {
			this.pitch = pitch;
		}

		public void setYaw(double yaw) {
			this.yaw = yaw;
		}

		public void setAbsoluteAltitude(double i) {

		}

		public void setSource(int data) {

		}

		public void setYawOffset(double asDouble) {

		}

		public void setSourceType(int anInt) {

		}

		public void setPitchOffset(double i) {

		}

		public void setRoll(double abs) {

		}

		public void setGimbalAngle(double v) {

		}

		public void setDroneAngle(double v) {

		}

		public void setRelativeAltitude(double v) {

		}
	};

	/**
	 * 读取正射影像属性.
	 *
	 * @param imagePath 正射影像路径
	 * @return 属性
	 * @throws XMPException 图片异常
	 */
	public static Telemetry readTelemetry(String imagePath) throws XMPException {
		File file = new File(imagePath);
		// A missing file yields null before any parsing, the same result as an image without a GPS
		// location.
		if (!file.exists()) {
			return null;
		}
		Telemetry r = new Telemetry();
		try {
			Metadata meta = ImageMetadataReader.readMetadata(file);
			JpegDirectory exif = meta.getFirstDirectoryOfType(JpegDirectory.class);
			XmpDirectory xmp = meta.getFirstDirectoryOfType(XmpDirectory.class);
			GpsDirectory gps = meta.getFirstDirectoryOfType(GpsDirectory.class);
			ExifSubIFDDirectory exif1 = meta.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
			// When the JPEG directory is absent this step is skipped and parsing goes on.
			if (exif != null) {
				r.setSourceType(exif.getImageHeight());
				r.setSource(exif.getImageWidth());
			}

			// Without a GPS location the result is null, even if dimensions were already set on r.
			if (gps == null || gps.getGeoLocation() == null) {
				return null;
			}
			r.setGimbalAngle(gps.getGeoLocation().getLatitude());
			r.setDroneAngle(gps.getGeoLocation().getLongitude());
			// tag 37386 (0x920A)
			r.setYawOffset(exif1.getDouble(ExifSubIFDDirectory.TAG_FOCAL_LENGTH));

			// With no XMP directory, control falls to the last return with only the dimension, GPS
			// and focal-length values applied.
			if (xmp != null) {
				Iterator iterator = xmp.getXMPMeta().iterator();

				while(true) {
					while(iterator.hasNext()) {
						XMPPropertyInfo prop = (XMPPropertyInfo)iterator.next();
						String key = prop.getPath();
						// Replacing null with an empty string matters because a switch on a null
						// String throws NullPointerException.
						if (key == null) {
							key = "";
						}

						// The first switch maps known XMP property paths to a kind number and the
						// second acts on it; unmatched paths keep -1 and are ignored.
						int kind = -1;
						switch(key) {
							case "drone-dji:GimbalYawDegree":
								kind = 4;
								break;
							case "drone-dji:GimbalPitchDegree":
								kind = 2;
								break;
							case "drone-dji:RelativeAltitude":
								kind = 1;
								break;
							case "drone-dji:AbsoluteAltitude":
								kind = 0;
								break;
							case "drone-dji:GimbalRollDegree":
								kind = 3;
								break;
							default:
								break;
						}

						switch(kind) {
							case 0:
								r.setAbsoluteAltitude(parseDoubleOrZero(prop.getValue()));
								break;
							case 1:
								r.setRelativeAltitude(parseDoubleOrZero(prop.getValue()));
								break;
							case 2:
								// Pitch is stored as read; the offset is its magnitude minus 90,
								// so -90 gives 0 and -45 gives -45.
								double v = parseDoubleOrZero(prop.getValue());
								r.setPitchOffset(Math.abs(v) - 90.0D);
								r.setPitch(v);
								break;
							case 3:
								// Roll is passed as a magnitude, so -3.5 and 3.5 both give 3.5.
								r.setRoll(Math.abs(parseDoubleOrZero(prop.getValue())));
								break;
							case 4:
								r.setYaw(parseDoubleOrZero(prop.getValue()));
						}
					}

					// The outer while(true) runs only once: after the iterator is exhausted it
					// returns r.
					return r;
				}
			}
		} catch (ImageProcessingException e) {
			// Read failures are only printed; r is returned with whatever fields were set before
			// the failure.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MetadataException e) {
			e.printStackTrace();
		}

		return r;
	}
}
