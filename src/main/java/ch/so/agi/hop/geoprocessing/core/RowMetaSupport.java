/*
 * Lists the names of upstream fields by the role they can play, so the dialog and the validator
 * offer and accept the same fields.
 */
package ch.so.agi.hop.geoprocessing.core;

import java.util.List;
import java.util.function.Predicate;

import org.apache.hop.core.row.IRowMeta;
import org.apache.hop.core.row.IValueMeta;
import org.apache.hop.core.row.value.ValueMetaFactory;

public final class RowMetaSupport {

  private RowMetaSupport() {}

  public static List<String> fieldNames(IRowMeta rowMeta) {
    return names(rowMeta, valueMeta -> true);
  }

  public static List<String> numericFieldNames(IRowMeta rowMeta) {
    return names(rowMeta, IValueMeta::isNumeric);
  }

  public static List<String> fieldNamesOfType(IRowMeta rowMeta, int type) {
    return names(rowMeta, valueMeta -> valueMeta.getType() == type);
  }

  // The Geometry type comes from a value-type plugin, so its id is looked up by name; without the
  // plugin the lookup gives TYPE_NONE and no field counts as geometry.
  public static List<String> geometryFieldNames(IRowMeta rowMeta) {
    int geometryType = ValueMetaFactory.getIdForValueMeta("Geometry");
    return names(
        rowMeta,
        valueMeta -> geometryType != IValueMeta.TYPE_NONE && valueMeta.getType() == geometryType);
  }

  private static List<String> names(IRowMeta rowMeta, Predicate<IValueMeta> filter) {
    return rowMeta.getValueMetaList().stream().filter(filter).map(IValueMeta::getName).toList();
  }
}
