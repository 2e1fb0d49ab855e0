package main.java.com.mz_map_adjunct.util;

import b.b.c.e_2;
import b.b.c.f_2;
import b.b.c.o.k_2;
import b.b.c.o.p;
import b.b.c.w.i_2;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

public class MetaParser {
	/**
	 * Null, empty or unparsable text all become 0.0, so a missing value looks the same as a real
	 * zero.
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
	 * Only yaw and pitch are stored. The other setters discard their argument, so those values
	 * cannot be read back.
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
	 * @throws b.a.a.d_2 图片异常
	 */
	public static Telemetry readTelemetry(String imagePath) throws b.a.a.d_2 {
		// A missing file gives null, not an empty Telemetry, so callers must check for null.
		File file = new File(imagePath);
		if (!file.exists()) {
			return null;
		}
		Telemetry r = new Telemetry();
		try {
			e_2 meta = b.b.a.c_2.a(file);
			i_2 exif = meta.b(i_2.class);
			b.b.c.f0.b_2 xmp = meta.b(b.b.c.f0.b_2.class);
			p gps = meta.b(p.class);
			k_2 exif1 = meta.b(k_2.class);
			if (exif != null) {
				r.setSourceType(exif.f());
				r.setSource(exif.e());
			}

			// Without this GPS sub-value the whole result is null, even though source values were
			// already set.
			if (gps == null || gps.e() == null) {
				return null;
			}
			r.setGimbalAngle(gps.e().a());
			r.setDroneAngle(gps.e().b());
			// tag 37386 (0x920A)
			r.setYawOffset(exif1.f(37386));

			// With no XMP the method falls through to the final return with only the EXIF-derived
			// fields set.
			if (xmp != null) {
				Iterator iterator = xmp.e().iterator();

				while(true) {
					while(iterator.hasNext()) {
						b.a.a.l.c_2 prop = (b.a.a.l.c_2)iterator.next();
						String key = prop.a();
						if (key == null) {
							key = "";
						}

						// Unknown or null keys stay at -1 and match no case in the next switch, so
						// they are skipped.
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
								double v = parseDoubleOrZero(prop.getValue());
								// Pitch offset is measured from straight down: a reading of -90
								// gives 0, and -60 gives -30.
								r.setPitchOffset(Math.abs(v) - 90.0D);
								r.setPitch(v);
								break;
							case 3:
								double v1 = parseDoubleOrZero(prop.getValue());
								r.setRoll(Math.abs(v1));
								break;
							case 4:
								r.setYaw(parseDoubleOrZero(prop.getValue()));
						}
					}

					return r;
				}
			}
		} catch (b.b.a.d_2 e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (f_2 e) {
			e.printStackTrace();
		}

		return r;
	}
}
