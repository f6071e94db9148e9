/*
 * Stand-in for the GIS library's Geometry value type: values are JTS geometries, and JTS
 * (through the stand-in codec) does the work.
 */
package ch.so.agi.hop.stubs;

import com.atolcd.hop.gis.geometry.codec.GeometryCodec;
import com.atolcd.hop.gis.geometry.codec.GeometryReadLimits;
import org.apache.hop.core.exception.HopValueException;
import org.apache.hop.core.row.value.ValueMetaBase;
import org.apache.hop.core.row.value.ValueMetaPlugin;
import org.locationtech.jts.geom.Geometry;

@ValueMetaPlugin(id = "43", name = "Geometry", description = "Geometry (stand-in)")
public class ValueMetaGeometry extends ValueMetaBase {
  public static final int TYPE_GEOMETRY = 43;

  private static final GeometryCodec CODEC = new GeometryCodec(GeometryReadLimits.defaults());

  public ValueMetaGeometry() {
    this(null);
  }

  public ValueMetaGeometry(String name) {
    super(name, TYPE_GEOMETRY);
  }

  @Override
  public Class<?> getNativeDataTypeClass() {
    return Geometry.class;
  }

  // EWKT keeps SRID, Z and M, so the text says all the value holds.
  @Override
  public String getString(Object object) throws HopValueException {
    if (object == null) {
      return null;
    }
    if (object instanceof Geometry g) {
      return CODEC.writeEwkt(g);
    }
    throw new HopValueException(this + ": not a geometry: " + object.getClass().getName());
  }

  // Rows copied to several targets must not share a mutable geometry; copy() keeps the SRID.
  @Override
  public Object cloneValueData(Object object) {
    return object == null ? null : ((Geometry) object).copy();
  }

  @Override
  public int compare(Object data1, Object data2) throws HopValueException {
    if (data1 == null || data2 == null) {
      return super.compare(data1, data2); // the base class orders nulls
    }
    int cmp = getString(data1).compareTo(getString(data2));
    return isSortedDescending() ? -cmp : cmp;
  }
}
