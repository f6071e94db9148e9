/*
 * Stand-in for the GIS library's geometry codec; JTS does the actual work.
 */
package com.atolcd.hop.gis.geometry.codec;

import static com.atolcd.hop.gis.geometry.codec.GeometryCodecErrorCode.INVALID_COORDINATE;
import static com.atolcd.hop.gis.geometry.codec.GeometryCodecErrorCode.INVALID_GEOJSON;
import static com.atolcd.hop.gis.geometry.codec.GeometryCodecErrorCode.INVALID_HEX;
import static com.atolcd.hop.gis.geometry.codec.GeometryCodecErrorCode.INVALID_WKB;
import static com.atolcd.hop.gis.geometry.codec.GeometryCodecErrorCode.INVALID_WKT;
import static com.atolcd.hop.gis.geometry.codec.GeometryCodecErrorCode.NOT_A_POINT;
import static com.atolcd.hop.gis.geometry.codec.GeometryCodecErrorCode.READ_LIMIT_EXCEEDED;
import static com.atolcd.hop.gis.geometry.codec.GeometryCodecErrorCode.UNREPRESENTABLE_DIMENSION;
import static com.atolcd.hop.gis.geometry.codec.GeometryCodecErrorCode.UNREPRESENTABLE_EMPTY;

import java.util.EnumSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.simple.parser.JSONParser;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.CoordinateSequenceFilter;
import org.locationtech.jts.geom.CoordinateXY;
import org.locationtech.jts.geom.CoordinateXYM;
import org.locationtech.jts.geom.CoordinateXYZM;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.PrecisionModel;
import org.locationtech.jts.io.ByteOrderValues;
import org.locationtech.jts.io.Ordinate;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.WKBWriter;
import org.locationtech.jts.io.WKTReader;
import org.locationtech.jts.io.WKTWriter;
import org.locationtech.jts.io.geojson.GeoJsonReader;
import org.locationtech.jts.io.geojson.GeoJsonWriter;

public final class GeometryCodec {
  private static final String CRS = "coordRefSys";
  private static final String EPSG_URI = "http://www.opengis.net/def/crs/EPSG/0/";
  private static final Set<String> CRS84 =
      Set.of("http://www.opengis.net/def/crs/OGC/1.3/CRS84", "OGC:CRS84");
  private static final Pattern EPSG =
      Pattern.compile("(?:" + Pattern.quote(EPSG_URI) + "|EPSG:)(\\d{1,9})");
  // A malformed prefix does not match and then fails in WKTReader, so it is INVALID_WKT too.
  private static final Pattern EWKT = Pattern.compile("(?i)\\s*SRID=(\\d{1,9})\\s*;");
  private static final GeometryFactory PLAIN = new GeometryFactory();

  private final GeometryReadLimits limits;

  public GeometryCodec(GeometryReadLimits limits) {
    this.limits = limits;
  }

  public Geometry readWkt(String text) throws GeometryCodecException {
    checkLength(text.length());
    int srid = 0;
    Matcher m = EWKT.matcher(text);
    if (m.lookingAt()) {
      srid = Integer.parseInt(m.group(1));
      text = text.substring(m.end());
    }
    Geometry g;
    try {
      g = new WKTReader(factory(srid)).read(text);
    } catch (ParseException | RuntimeException e) {
      throw new GeometryCodecException(INVALID_WKT, "Invalid WKT: " + e.getMessage(), e);
    }
    return checkSize(g);
  }

  public Geometry readWkb(byte[] bytes) throws GeometryCodecException {
    checkLength(bytes.length);
    Geometry g;
    try {
      g = new WKBReader().read(bytes);
    } catch (ParseException | RuntimeException e) {
      throw new GeometryCodecException(INVALID_WKB, "Invalid WKB: " + e.getMessage(), e);
    }
    return checkSize(g);
  }

  public Geometry readWkbHex(String hex) throws GeometryCodecException {
    checkLength(hex.length());
    byte[] bytes;
    try {
      bytes = HexFormat.of().parseHex(hex);
    } catch (IllegalArgumentException e) {
      throw new GeometryCodecException(INVALID_HEX, "Invalid hex: " + e.getMessage(), e);
    }
    return readWkb(bytes);
  }

  public Geometry readGeoJson(String json, GeoJsonProfile profile, String contextJson)
      throws GeometryCodecException {
    checkLength(json.length());
    Map<?, ?> geom = parseObject(json);
    Map<?, ?> ctx = parseObject(contextJson);
    boolean fg =
        profile == GeoJsonProfile.JSON_FG
            || profile == GeoJsonProfile.AUTO && (geom.containsKey(CRS) || ctx.containsKey(CRS));
    int srid = 4326;
    if (fg && geom.containsKey(CRS)) {
      srid = srid(geom.get(CRS));
    } else if (fg && ctx.containsKey(CRS)) {
      srid = srid(ctx.get(CRS));
    }
    Geometry g;
    try {
      // A fixed factory makes the reader ignore any legacy "crs" member.
      g = new GeoJsonReader(factory(srid)).read(json);
    } catch (ParseException | RuntimeException e) {
      throw new GeometryCodecException(INVALID_GEOJSON, "Invalid GeoJSON: " + e.getMessage(), e);
    }
    return checkSize(g);
  }

  public Geometry point(Double x, Double y, Double z, Double m) throws GeometryCodecException {
    boolean ok = x != null && y != null;
    for (Double d : new Double[] {x, y, z, m}) {
      ok &= d == null || Double.isFinite(d);
    }
    if (!ok) {
      throw new GeometryCodecException(
          INVALID_COORDINATE, "Invalid coordinate: " + x + ", " + y + ", " + z + ", " + m);
    }
    // The coordinate class decides the dimension and measures of the point.
    Coordinate c =
        z == null
            ? (m == null ? new CoordinateXY(x, y) : new CoordinateXYM(x, y, m))
            : (m == null ? new Coordinate(x, y, z) : new CoordinateXYZM(x, y, z, m));
    return PLAIN.createPoint(c);
  }

  public Double[] pointCoordinates(Geometry geometry) throws GeometryCodecException {
    if (!(geometry instanceof Point p)) {
      throw new GeometryCodecException(NOT_A_POINT, "Not a point");
    }
    if (p.isEmpty()) {
      return new Double[4];
    }
    CoordinateSequence s = p.getCoordinateSequence();
    return new Double[] {s.getX(0), s.getY(0), orNull(s.getZ(0)), orNull(s.getM(0))};
  }

  public String writeWkt(Geometry g) {
    EnumSet<Ordinate> o = ordinates(g);
    WKTWriter w = new WKTWriter(o.size());
    w.setOutputOrdinates(o);
    // JTS writes "POINT Z(1 2 3)"; the usual (ISO) form has a space before the parenthesis.
    return w.write(g).replaceAll(" (ZM|Z|M)\\(", " $1 (");
  }

  public String writeEwkt(Geometry g) {
    return g.getSRID() == 0 ? writeWkt(g) : "SRID=" + g.getSRID() + ";" + writeWkt(g);
  }

  // Z and M are flagged the EWKB way (high bits of the type), which WKBReader reads back.
  public byte[] writeWkb(Geometry g, GeometryByteOrder order, boolean extended) {
    EnumSet<Ordinate> o = ordinates(g);
    int bo =
        order == GeometryByteOrder.LITTLE_ENDIAN
            ? ByteOrderValues.LITTLE_ENDIAN
            : ByteOrderValues.BIG_ENDIAN;
    WKBWriter w = new WKBWriter(o.size(), bo, extended && g.getSRID() != 0);
    w.setOutputOrdinates(o);
    return w.write(g);
  }

  public String writeWkbHex(Geometry g, GeometryByteOrder order, boolean extended) {
    return HexFormat.of().withUpperCase().formatHex(writeWkb(g, order, extended));
  }

  public String writeGeoJson(
      Geometry g,
      GeoJsonProfile profile,
      String contextJson,
      boolean dropZ,
      boolean dropM,
      boolean emptyToNull)
      throws GeometryCodecException {
    if (g.isEmpty()) {
      if (emptyToNull) {
        return null;
      }
      throw new GeometryCodecException(UNREPRESENTABLE_EMPTY, "GeoJSON has no empty geometry");
    }
    if (dropZ || dropM) {
      g = dropOrdinates(g, dropZ, dropM);
    }
    if (ordinates(g).contains(Ordinate.M)) {
      throw new GeometryCodecException(UNREPRESENTABLE_DIMENSION, "GeoJSON cannot carry M");
    }
    GeoJsonWriter w = new GeoJsonWriter();
    w.setEncodeCRS(false);
    String json = w.write(g);
    int srid = g.getSRID();
    if (profile != GeoJsonProfile.JSON_FG || srid == 0) {
      return json;
    }
    // The context already states the CRS, so repeating it on the geometry is redundant.
    Map<?, ?> ctx = parseObject(contextJson);
    if (ctx.containsKey(CRS) && srid(ctx.get(CRS)) == srid) {
      return json;
    }
    return json.substring(0, json.length() - 1) + ",\"" + CRS + "\":\"" + EPSG_URI + srid + "\"}";
  }

  private void checkLength(int length) throws GeometryCodecException {
    if (length > limits.maxInputLength()) {
      throw new GeometryCodecException(
          READ_LIMIT_EXCEEDED, "Input of " + length + " exceeds " + limits.maxInputLength());
    }
  }

  private Geometry checkSize(Geometry g) throws GeometryCodecException {
    if (g.getNumPoints() > limits.maxCoordinates()) {
      throw new GeometryCodecException(
          READ_LIMIT_EXCEEDED,
          g.getNumPoints() + " coordinates exceed " + limits.maxCoordinates());
    }
    return g;
  }

  private static GeometryFactory factory(int srid) {
    return new GeometryFactory(new PrecisionModel(), srid);
  }

  private static Double orNull(double d) {
    return Double.isNaN(d) ? null : d;
  }

  // Ordinates that carry a value somewhere: readers leave NaN in slots the input lacked.
  private static EnumSet<Ordinate> ordinates(Geometry g) {
    EnumSet<Ordinate> o = EnumSet.of(Ordinate.X, Ordinate.Y);
    for (Coordinate c : g.getCoordinates()) {
      if (!Double.isNaN(c.getZ())) {
        o.add(Ordinate.Z);
      }
      if (!Double.isNaN(c.getM())) {
        o.add(Ordinate.M);
      }
    }
    return o;
  }

  // A copy with the dropped ordinates set to NaN, which the JTS writers treat as absent.
  private static Geometry dropOrdinates(Geometry g, boolean dropZ, boolean dropM) {
    Geometry copy = g.copy();
    copy.apply(
        new CoordinateSequenceFilter() {
          @Override
          public void filter(CoordinateSequence s, int i) {
            if (dropZ && s.hasZ()) {
              s.setOrdinate(i, CoordinateSequence.Z, Double.NaN);
            }
            if (dropM && s.hasM()) {
              s.setOrdinate(i, s.getDimension() - s.getMeasures(), Double.NaN);
            }
          }

          @Override
          public boolean isDone() {
            return false;
          }

          @Override
          public boolean isGeometryChanged() {
            return true;
          }
        });
    return copy;
  }

  // A blank context counts as an empty object; anything but a JSON object is invalid.
  private static Map<?, ?> parseObject(String json) throws GeometryCodecException {
    if (json == null || json.isBlank()) {
      return Map.of();
    }
    Object o = null;
    Exception cause = null;
    try {
      o = new JSONParser().parse(json);
    } catch (org.json.simple.parser.ParseException | RuntimeException e) {
      cause = e;
    }
    if (o instanceof Map<?, ?> map) {
      return map;
    }
    throw new GeometryCodecException(INVALID_GEOJSON, "Not a JSON object", cause);
  }

  // coordRefSys as JSON-FG writes it: an EPSG URI or (safe) CURIE, or CRS84 meaning 4326.
  private static int srid(Object crs) throws GeometryCodecException {
    String s = crs instanceof String str ? str.trim() : "";
    if (s.startsWith("[") && s.endsWith("]")) {
      s = s.substring(1, s.length() - 1);
    }
    Matcher m = EPSG.matcher(s);
    if (m.matches()) {
      return Integer.parseInt(m.group(1));
    }
    if (CRS84.contains(s)) {
      return 4326;
    }
    throw new GeometryCodecException(INVALID_GEOJSON, "Unrecognised coordRefSys: " + crs);
  }
}
