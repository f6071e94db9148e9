/*
 * Builds the settings dialog for the geometry converter transform and keeps it in step with a
 * GeometryConverterDialogModel. open lays out the input, output, SRID and error sections in a
 * scrolled two-column grid. It then attaches listeners, fills the field choices from the upstream
 * row and loads the saved settings into the widgets. Every edit marks the meta changed, reads all
 * widgets back into the model, validates it and shows the result in a status label. Format changes
 * also show or hide the controls that depend on them. OK copies the model into the meta unless
 * validation finds blocking issues, while Cancel restores the earlier changed flag.
 */
package ch.so.agi.hop.geoprocessing.transform.geometryconverter;

import ch.so.agi.hop.geoprocessing.core.RowMetaSupport;
import ch.so.agi.hop.geoprocessing.core.converter.ConfigurationIssue;
import ch.so.agi.hop.geoprocessing.core.converter.ConverterErrorMode;
import ch.so.agi.hop.geoprocessing.core.converter.ConverterInputFormat;
import ch.so.agi.hop.geoprocessing.core.converter.ConverterOutputFormat;
import ch.so.agi.hop.geoprocessing.core.converter.ConverterSridMode;

import com.atolcd.hop.gis.geometry.codec.GeoJsonProfile;
import com.atolcd.hop.gis.geometry.codec.GeometryByteOrder;

import java.util.ArrayList;
import java.util.List;

import org.apache.hop.core.row.IRowMeta;
import org.apache.hop.core.row.IValueMeta;
import org.apache.hop.core.util.Utils;
import org.apache.hop.core.variables.IVariables;
import org.apache.hop.pipeline.PipelineMeta;
import org.apache.hop.ui.core.PropsUi;
import org.apache.hop.ui.core.dialog.BaseDialog;
import org.apache.hop.ui.core.widget.TextVar;
import org.apache.hop.ui.pipeline.transform.BaseTransformDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Widgets hold the user's draft, and the model is the single place that draft is validated and
 * turned back into a meta. Widgets never write to the meta directly.
 */
public class GeometryConverterDialog extends BaseTransformDialog {

    /**
     * The meta being edited; it is only overwritten in ok(), through copyFrom.
     */
    private final GeometryConverterMeta input;
    /**
     * Null until getData builds it from the meta; validateDraft and the output-format listener
     * check for null so events fired during setup do nothing model-related.
     */
    private GeometryConverterDialogModel model;

    private Text wTransformName;
    private Combo wInputFormat;
    private Combo wInputField;
    private Combo wInputX;
    private Combo wInputY;
    private Combo wInputZ;
    private Combo wInputM;
    private Combo wOutputFormat;
    private Combo wOutputField;
    private Combo wOutputX;
    private Combo wOutputY;
    private Combo wOutputZ;
    private Combo wOutputM;
    private Combo wByteOrder;
    private Combo wSridMode;
    private TextVar wSridValue;
    private Combo wErrorMode;
    private Button wOverwrite;
    private Combo wGeoJsonInputProfile;
    private Combo wGeoJsonOutputProfile;
    private Combo wGeoJsonInputContext;
    private Combo wGeoJsonOutputContext;
    private Button wGeoJsonDropZ;
    private Button wGeoJsonDropM;
    private Button wGeoJsonEmptyToNull;
    private ScrolledComposite scroller;
    private Label wStatus;

    private Composite content;
    /**
     * Last output format the user had, used to tell whether the output field still holds that
     * format's default name and may be renamed.
     */
    private ConverterOutputFormat previousOutputFormat;

    public GeometryConverterDialog(
            Shell parent,
            IVariables variables,
            GeometryConverterMeta transformMeta,
            PipelineMeta pipelineMeta) {
        super(parent, variables, transformMeta, pipelineMeta);
        input = transformMeta;
    }

    @Override
    public String open() {
        shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.MIN);
        shell.setMinimumSize(760, 620);
        PropsUi.setLook(shell);
        setShellImage(shell, input);
        shell.setText("Geometry Converter");

        // Captured before any widget is filled, because the modify listeners fired by getData call
        // setChanged; cancel puts this value back.
        changed = input.hasChanged();

        FormLayout formLayout = new FormLayout();
        formLayout.marginWidth = PropsUi.getFormMargin();
        formLayout.marginHeight = PropsUi.getFormMargin();
        shell.setLayout(formLayout);

        int margin = PropsUi.getMargin();

        Label wlTransformName = new Label(shell, SWT.RIGHT);
        wlTransformName.setText("Transform name");
        PropsUi.setLook(wlTransformName);
        FormData fdlTransformName = new FormData();
        fdlTransformName.left = new FormAttachment(0, 0);
        fdlTransformName.right = new FormAttachment(props.getMiddlePct(), -margin);
        fdlTransformName.top = new FormAttachment(0, margin);
        wlTransformName.setLayoutData(fdlTransformName);

        wTransformName = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
        PropsUi.setLook(wTransformName);
        FormData fdTransformName = new FormData();
        fdTransformName.left = new FormAttachment(props.getMiddlePct(), 0);
        fdTransformName.right = new FormAttachment(100, 0);
        fdTransformName.top = new FormAttachment(0, margin);
        wTransformName.setLayoutData(fdTransformName);

        Button wOk = new Button(shell, SWT.PUSH);
        wOk.setText("OK");
        Button wCancel = new Button(shell, SWT.PUSH);
        wCancel.setText("Cancel");
        // The buttons are placed first so the scroller below can attach its bottom edge to them.
        setButtonPositions(new Button[] { wOk, wCancel }, margin, null);

        // All settings live inside this scroller so a small window still reaches every row; its
        // minimum size is recomputed whenever rows are shown or hidden.
        scroller = new ScrolledComposite(shell, SWT.V_SCROLL | SWT.H_SCROLL);
        scroller.setExpandHorizontal(true);
        scroller.setExpandVertical(true);

        content = new Composite(scroller, SWT.NONE);
        scroller.setContent(content);
        PropsUi.setLook(content);
        // Two columns: right-aligned labels on the left and growing controls on the right;
        // sections and the status label span both.
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.horizontalSpacing = margin;
        gridLayout.verticalSpacing = margin;
        content.setLayout(gridLayout);

        FormData fdScroller = new FormData();
        fdScroller.left = new FormAttachment(0, 0);
        fdScroller.right = new FormAttachment(100, 0);
        fdScroller.top = new FormAttachment(wTransformName, margin * 2);
        fdScroller.bottom = new FormAttachment(wOk, -margin * 2);
        scroller.setLayoutData(fdScroller);

        section("INPUT");
        wInputFormat = addCombo("Representation", false);
        for (ConverterInputFormat value : ConverterInputFormat.values()) {
            wInputFormat.add(value.name());
        }
        wInputField = addCombo("Field", true);
        wGeoJsonInputProfile = addCombo("GeoJSON input profile", false);
        for (GeoJsonProfile value : GeoJsonProfile.values()) {
            wGeoJsonInputProfile.add(value.name());
        }
        // The GeoJSON context combos are editable, so a name not among the upstream string fields
        // can still be typed.
        wGeoJsonInputContext = addCombo("Input context field (optional)", true);
        wInputX = addCombo("X field", true);
        wInputY = addCombo("Y field", true);
        wInputZ = addCombo("Z field (optional)", true);
        wInputM = addCombo("M field (optional)", true);

        section("OUTPUT");
        wOutputFormat = addCombo("Representation", false);
        for (ConverterOutputFormat value : ConverterOutputFormat.values()) {
            wOutputFormat.add(value.name());
        }
        wOutputField = addCombo("Field", true);
        // AUTO is accepted as an input profile but never offered for output, which is why
        // readDraft falls back to RFC7946 for this combo.
        wGeoJsonOutputProfile = addCombo("GeoJSON output profile", false);
        for (GeoJsonProfile value : GeoJsonProfile.values()) {
            if (value != GeoJsonProfile.AUTO) {
                wGeoJsonOutputProfile.add(value.name());
            }
        }
        wGeoJsonOutputContext = addCombo("Output context field (optional)", true);
        wGeoJsonDropZ = addCheck("Drop Z explicitly");
        wGeoJsonDropM = addCheck("Drop M explicitly");
        wGeoJsonEmptyToNull = addCheck("Replace unrepresentable EMPTY with NULL");
        wOutputX = addCombo("X field", true);
        wOutputY = addCombo("Y field", true);
        wOutputZ = addCombo("Z field (optional)", true);
        wOutputM = addCombo("M field (optional)", true);
        wOverwrite = addCheck("Overwrite existing fields");
        wByteOrder = addCombo("Byte order", false);
        for (GeometryByteOrder value : GeometryByteOrder.values()) {
            wByteOrder.add(value.name());
        }

        section("SRID");
        wSridMode = addCombo("Handling", false);
        for (ConverterSridMode value : ConverterSridMode.values()) {
            wSridMode.add(value.name());
        }
        wSridValue = addTextVar("Value");

        section("ERRORS");
        wErrorMode = addCombo("On data error", false);
        for (ConverterErrorMode value : ConverterErrorMode.values()) {
            wErrorMode.add(value.name());
        }
        // Starts empty and is hidden by setFieldStatus until there is a message to show.
        wStatus = addInfoLabel("");

        // Order matters: listeners first, so that filling the widgets in getData also runs the
        // choice reload and visibility refresh; refreshVisibility runs once more at the end for
        // the final state.
        attachListeners();
        loadFieldChoices();
        getData();
        refreshVisibility();

        wOk.addListener(SWT.Selection, e -> ok());
        wCancel.addListener(SWT.Selection, e -> cancel());
        BaseDialog.defaultShellHandling(shell, c -> ok(), c -> cancel());

        // Null when cancel ran, otherwise the name taken from the text box in ok().
        return transformName;
    }

    private void attachListeners() {
        wTransformName.addModifyListener(event -> input.setChanged());
        // A new input representation changes which upstream fields are valid candidates, so the
        // field lists are reloaded, not only re-shown.
        wInputFormat.addModifyListener(event -> {
            input.setChanged();
            refreshVisibility();
            loadFieldChoices();
            validateDraft();
        });
        wOutputFormat.addModifyListener(event -> {
            input.setChanged();
            // An unknown or blank text counts as GEOMETRY, the same fallback readDraft uses.
            ConverterOutputFormat newFormat = defaultEnum(wOutputFormat.getText(), ConverterOutputFormat.class, ConverterOutputFormat.GEOMETRY);
            // On the first event there is no previous format, so old equals new and only a blank
            // field gets the default name.
            ConverterOutputFormat oldFormat = previousOutputFormat == null ? newFormat : previousOutputFormat;
            previousOutputFormat = newFormat;
            // Only replace the output name if the user kept the default of the previous format
            if (model != null && (wOutputField.getText().isBlank() || wOutputField.getText().equals(model.defaultOutputName(oldFormat)))) {
                wOutputField.setText(model.defaultOutputName(newFormat));
            }
            refreshVisibility();
            validateDraft();
        });
        // These combos share one handler; a change in the SRID mode or a GeoJSON choice can alter
        // which rows are visible, so visibility is refreshed as well as validated.
        for (Combo combo : List.of(
            wInputField, wInputX, wInputY, wInputZ, wInputM,
            wOutputField, wOutputX, wOutputY, wOutputZ, wOutputM,
            wSridMode, wErrorMode, wGeoJsonInputProfile, wGeoJsonOutputProfile,
            wGeoJsonInputContext, wGeoJsonOutputContext
        )) {
            combo.addModifyListener(event -> {
                input.setChanged();
                refreshVisibility();
                validateDraft();
            });
        }
        // The SRID value and byte order do not affect which rows are shown, so only the changed
        // flag and validation are needed.
        wSridValue.addModifyListener(event -> {
            input.setChanged();
            validateDraft();
        });
        wByteOrder.addModifyListener(event -> {
            input.setChanged();
            validateDraft();
        });
        for (Button checkbox : List.of(wGeoJsonDropZ, wGeoJsonDropM, wGeoJsonEmptyToNull)) {
            checkbox.addListener(SWT.Selection, event -> {
                input.setChanged();
                validateDraft();
            });
        }
        wOverwrite.addListener(SWT.Selection, event -> {
            input.setChanged();
            validateDraft();
        });
    }

    /**
     * Fills every field combo from the fields arriving from upstream, filtered by type to suit
     * each role, and reports lookup problems in the status label.
     */
    private void loadFieldChoices() {
        List<String> messages = new ArrayList<>();
        IRowMeta prev = null;
        try {
            // Any failure while resolving upstream fields is caught and shown in the status label
            // instead of stopping the dialog.
            prev = pipelineMeta.getPrevTransformFields(variables, transformName);
        } catch (Exception e) {
            messages.add("Unable to inspect upstream fields: " + rootCauseMessage(e));
        }
        // With no upstream row the combos keep their old items; only the status is updated.
        if (prev == null) {
            setFieldStatus(messages);
            return;
        }

        List<String> geometryFields = RowMetaSupport.geometryFieldNames(prev);
        List<String> numericFields = RowMetaSupport.numericFieldNames(prev);
        List<String> stringFields = stringFieldNames(prev);
        List<String> binaryFields = binaryFieldNames(prev);

        // A blank representation, as on the first call before getData, is treated as WKT_EWKT.
        ConverterInputFormat inputFormat = defaultEnum(wInputFormat.getText(), ConverterInputFormat.class, ConverterInputFormat.WKT_EWKT);
        // Text formats read string fields, WKB_BYTES reads binary fields, GEOMETRY reads
        // geometry-typed fields and COORDINATES reads numeric fields.
        List<String> inputCandidates = switch (inputFormat) {
            case GEOMETRY -> geometryFields;
            case WKT_EWKT, WKB_HEX, GEOJSON -> stringFields;
            case WKB_BYTES -> binaryFields;
            case COORDINATES -> numericFields;
        };

        applyChoices(wInputField, inputCandidates);
        applyChoices(wInputX, numericFields);
        applyChoices(wInputY, numericFields);
        applyChoices(wInputZ, numericFields);
        applyChoices(wInputM, numericFields);
        applyChoices(wGeoJsonInputContext, stringFields);
        applyChoices(wGeoJsonOutputContext, stringFields);
        // Output combos list every upstream field, not a typed subset, so an existing field can be
        // chosen as the target to overwrite.
        applyChoices(wOutputField, RowMetaSupport.fieldNames(prev));
        applyChoices(wOutputX, RowMetaSupport.fieldNames(prev));
        applyChoices(wOutputY, RowMetaSupport.fieldNames(prev));
        applyChoices(wOutputZ, RowMetaSupport.fieldNames(prev));
        applyChoices(wOutputM, RowMetaSupport.fieldNames(prev));

        // A blank input field is prefilled only when exactly one candidate exists; with two or
        // more the choice is left to the user.
        if (inputFormat != ConverterInputFormat.COORDINATES && wInputField.getText().isBlank() && inputCandidates.size() == 1) {
            wInputField.setText(inputCandidates.get(0));
        }
        if (inputFormat == ConverterInputFormat.COORDINATES) {
            // Coordinate fields are prefilled only when blank: X with the first numeric field when
            // there is one, Y with the second numeric field when there are at least two.
            if (wInputX.getText().isBlank() && !numericFields.isEmpty()) {
                wInputX.setText(numericFields.get(0));
            }
            if (wInputY.getText().isBlank() && numericFields.size() >= 2) {
                wInputY.setText(numericFields.get(1));
            }
        }
        setFieldStatus(messages);
    }

    /**
     * Builds the model from the meta and copies each value into its widget, turning nulls into
     * empty text.
     */
    private void getData() {
        // Kept local until every widget is filled: the listeners fired meanwhile would otherwise
        // read the still blank widgets back into the model.
        GeometryConverterDialogModel model = GeometryConverterDialogModel.from(input);
        wTransformName.setText(transformName == null ? "" : transformName);
        wInputFormat.setText(model.inputFormat().name());
        wInputField.setText(defaultText(model.inputField()));
        wInputX.setText(defaultText(model.inputX()));
        wInputY.setText(defaultText(model.inputY()));
        wInputZ.setText(defaultText(model.inputZ()));
        wInputM.setText(defaultText(model.inputM()));
        // Set before the combo text so the modify listener fired by the next line sees no format
        // change.
        previousOutputFormat = model.outputFormat();
        wOutputFormat.setText(model.outputFormat().name());
        wOutputField.setText(defaultText(model.outputField()));
        wOutputX.setText(defaultText(model.outputX()));
        wOutputY.setText(defaultText(model.outputY()));
        wOutputZ.setText(defaultText(model.outputZ()));
        wOutputM.setText(defaultText(model.outputM()));
        wByteOrder.setText(model.byteOrder().name());
        wSridMode.setText(model.sridMode().name());
        wSridValue.setText(defaultText(model.sridValue()));
        wOverwrite.setSelection(model.overwriteExistingFields());
        wErrorMode.setText(model.errorMode().name());
        wGeoJsonInputProfile.setText(model.geoJsonInputProfile().name());
        wGeoJsonOutputProfile.setText(model.geoJsonOutputProfile().name());
        wGeoJsonInputContext.setText(defaultText(model.geoJsonInputContextField()));
        wGeoJsonOutputContext.setText(defaultText(model.geoJsonOutputContextField()));
        wGeoJsonDropZ.setSelection(model.geoJsonDropZ());
        wGeoJsonDropM.setSelection(model.geoJsonDropM());
        wGeoJsonEmptyToNull.setSelection(model.geoJsonEmptyToNull());
        this.model = model;
        validateDraft();
        // The name is selected and focused so typing at once replaces it.
        wTransformName.selectAll();
        wTransformName.setFocus();
    }

    /**
     * Copies every widget back into the model; enum combos with blank or unknown text take the
     * same fallbacks used in refreshVisibility and the listeners.
     */
    private void readDraft() {
        model.inputFormat(defaultEnum(wInputFormat.getText(), ConverterInputFormat.class, ConverterInputFormat.WKT_EWKT));
        model.inputField(wInputField.getText());
        model.inputX(wInputX.getText());
        model.inputY(wInputY.getText());
        model.inputZ(wInputZ.getText());
        model.inputM(wInputM.getText());
        model.outputFormat(defaultEnum(wOutputFormat.getText(), ConverterOutputFormat.class, ConverterOutputFormat.GEOMETRY));
        model.outputField(wOutputField.getText());
        model.outputX(wOutputX.getText());
        model.outputY(wOutputY.getText());
        model.outputZ(wOutputZ.getText());
        model.outputM(wOutputM.getText());
        model.byteOrder(defaultEnum(wByteOrder.getText(), GeometryByteOrder.class, GeometryByteOrder.BIG_ENDIAN));
        model.sridMode(defaultEnum(wSridMode.getText(), ConverterSridMode.class, ConverterSridMode.KEEP));
        model.sridValue(wSridValue.getText());
        model.overwriteExistingFields(wOverwrite.getSelection());
        model.errorMode(defaultEnum(wErrorMode.getText(), ConverterErrorMode.class, ConverterErrorMode.FAIL));
        model.geoJsonInputProfile(defaultEnum(wGeoJsonInputProfile.getText(), GeoJsonProfile.class, GeoJsonProfile.AUTO));
        model.geoJsonOutputProfile(defaultEnum(wGeoJsonOutputProfile.getText(), GeoJsonProfile.class, GeoJsonProfile.RFC7946));
        model.geoJsonInputContextField(wGeoJsonInputContext.getText());
        model.geoJsonOutputContextField(wGeoJsonOutputContext.getText());
        model.geoJsonDropZ(wGeoJsonDropZ.getSelection());
        model.geoJsonDropM(wGeoJsonDropM.getSelection());
        model.geoJsonEmptyToNull(wGeoJsonEmptyToNull.getSelection());
    }

    /**
     * Derives which rows apply from the chosen formats and SRID mode and hides the rest, so hidden
     * rows take no space in the grid.
     */
    private void refreshVisibility() {
        ConverterInputFormat inputFormat = defaultEnum(wInputFormat.getText(), ConverterInputFormat.class, ConverterInputFormat.WKT_EWKT);
        ConverterOutputFormat outputFormat = defaultEnum(wOutputFormat.getText(), ConverterOutputFormat.class, ConverterOutputFormat.GEOMETRY);
        boolean inputCoordinates = inputFormat == ConverterInputFormat.COORDINATES;
        boolean outputCoordinates = outputFormat == ConverterOutputFormat.COORDINATES;
        // Byte order only matters for WKB and EWKB output, in either bytes or hex form.
        boolean binaryOutput = outputFormat == ConverterOutputFormat.WKB_BYTES
            || outputFormat == ConverterOutputFormat.EWKB_BYTES
            || outputFormat == ConverterOutputFormat.WKB_HEX
            || outputFormat == ConverterOutputFormat.EWKB_HEX;

        toggle(wInputField, !inputCoordinates);
        toggle(wInputX, inputCoordinates);
        toggle(wInputY, inputCoordinates);
        toggle(wInputZ, inputCoordinates);
        toggle(wInputM, inputCoordinates);

        toggle(wOutputField, !outputCoordinates);
        toggle(wOutputX, outputCoordinates);
        toggle(wOutputY, outputCoordinates);
        toggle(wOutputZ, outputCoordinates);
        toggle(wOutputM, outputCoordinates);
        toggle(wByteOrder, binaryOutput);
        boolean geoJsonInput = inputFormat == ConverterInputFormat.GEOJSON;
        boolean geoJsonOutput = outputFormat == ConverterOutputFormat.GEOJSON;
        toggle(wGeoJsonInputProfile, geoJsonInput);
        toggle(wGeoJsonOutputProfile, geoJsonOutput);
        // Both context fields are shown when either side is GeoJSON, not only the matching side.
        toggle(wGeoJsonInputContext, geoJsonInput || geoJsonOutput);
        toggle(wGeoJsonOutputContext, geoJsonInput || geoJsonOutput);
        toggle(wGeoJsonDropZ, geoJsonOutput);
        toggle(wGeoJsonDropM, geoJsonOutput);
        toggle(wGeoJsonEmptyToNull, geoJsonOutput);

        // A value is needed only when the SRID is set or replaced; for KEEP and any other mode the
        // box is hidden.
        boolean sridValueEnabled = defaultEnum(wSridMode.getText(), ConverterSridMode.class, ConverterSridMode.KEEP) == ConverterSridMode.SET_IF_MISSING
            || defaultEnum(wSridMode.getText(), ConverterSridMode.class, ConverterSridMode.KEEP) == ConverterSridMode.REPLACE;
        toggle(wSridValue, sridValueEnabled);

        // A relayout alone is not enough, because the scroller keeps the old minimum size until it
        // is set from the new content size.
        content.layout(true, true);
        scroller.setMinSize(content.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    }

    /**
     * Runs after every edit: it re-reads the whole draft and shows either the success line or one
     * line per issue.
     */
    private void validateDraft() {
        if (model == null) {
            return;
        }
        readDraft();
        List<ConfigurationIssue> issues = model.tryValidate(variables);
        if (issues.isEmpty()) {
            setFieldStatus(List.of("Configuration is valid."));
        } else {
            setFieldStatus(issues.stream().map(ConfigurationIssue::describe).toList());
        }
    }

    /**
     * A blank transform name makes OK do nothing, and the dialog stays open.
     */
    private void ok() {
        if (Utils.isEmpty(wTransformName.getText())) {
            return;
        }

        readDraft();
        List<ConfigurationIssue> issues = model.tryValidate(variables);
        // Issues caused only by variables resolved at runtime do not block saving
        boolean onlyDeferredVariableError = !issues.isEmpty()
            && issues.stream().allMatch(issue -> "GC_UNRESOLVED_VARIABLE".equals(issue.code()));

        // Any issue with another code blocks saving, even when unresolved-variable issues are
        // mixed in; all messages are joined one per line.
        if (!issues.isEmpty() && !onlyDeferredVariableError) {
            showValidationWarning(issues.stream().map(ConfigurationIssue::describe).reduce((a, b) -> a + "\n" + b).orElse(""));
            return;
        }
        // Saving goes ahead after this notice, since the check can only finish at runtime.
        if (onlyDeferredVariableError) {
            MessageBox deferredWarning = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
            deferredWarning.setText("Deferred variable");
            deferredWarning.setMessage("The configuration uses variables that are only resolved at runtime.\nThe schema cannot be fully checked until the pipeline starts.");
            deferredWarning.open();
        }

        transformName = wTransformName.getText();
        // The meta is replaced as a whole from the model, so fields on hidden rows are saved too.
        input.copyFrom(model.toMeta());
        input.setChanged(true);
        dispose();
    }

    /**
     * Nothing from the draft reaches the meta; only the changed flag from before the dialog opened
     * is restored.
     */
    private void cancel() {
        transformName = null;
        input.setChanged(changed);
        dispose();
    }

    private void section(String title) {
        Label label = new Label(content, SWT.LEFT);
        label.setText(title);
        PropsUi.setLook(label);
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    }

    /**
     * Editable combos accept free text such as variables or new field names; read-only ones only
     * allow the listed enum names.
     */
    private Combo addCombo(String labelText, boolean editable) {
        Label label = addLabel(labelText);
        Combo combo = new Combo(content, (editable ? SWT.DROP_DOWN : SWT.DROP_DOWN | SWT.READ_ONLY) | SWT.BORDER);
        combo.setLayoutData(defaultGridData());
        // Links the control to its label so toggle can hide both together.
        combo.setData("label", label);
        PropsUi.setLook(combo);
        return combo;
    }

    private TextVar addTextVar(String labelText) {
        Label label = addLabel(labelText);
        TextVar text = new TextVar(variables, content, SWT.SINGLE | SWT.BORDER);
        text.setLayoutData(defaultGridData());
        text.setData("label", label);
        PropsUi.setLook(text);
        return text;
    }

    private Button addCheck(String labelText) {
        Label label = addLabel(labelText);
        Button button = new Button(content, SWT.CHECK);
        button.setLayoutData(defaultGridData());
        button.setData("label", label);
        PropsUi.setLook(button);
        return button;
    }

    private Label addInfoLabel(String text) {
        Label label = new Label(content, SWT.WRAP);
        label.setText(text);
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        PropsUi.setLook(label);
        return label;
    }

    private Label addLabel(String text) {
        Label label = new Label(content, SWT.RIGHT);
        label.setText(text);
        label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        PropsUi.setLook(label);
        return label;
    }

    private GridData defaultGridData() {
        return new GridData(SWT.FILL, SWT.CENTER, true, false);
    }

    /**
     * Replaces a combo's items while keeping what the user entered, even a value that is not among
     * the new choices; a blank value stays blank.
     */
    private void applyChoices(Combo combo, List<String> choices) {
        String current = combo.getText();
        combo.setItems(choices.toArray(String[]::new));
        if (!current.isBlank()) {
            combo.setText(current);
        }
    }

    // Hides or shows a control together with its label and removes both from the grid layout
    private void toggle(Control control, boolean visible) {
        // The cast needs GridData, which every control built by the add helpers has.
        GridData data = (GridData) control.getLayoutData();
        // exclude removes the row from the grid; setVisible alone would leave an empty gap.
        data.exclude = !visible;
        control.setVisible(visible);
        Object label = control.getData("label");
        if (label instanceof Control labelControl) {
            GridData labelData = (GridData) labelControl.getLayoutData();
            labelData.exclude = !visible;
            labelControl.setVisible(visible);
        }
    }

    /**
     * Shows the messages one per line; an empty list joins to blank text, which hides the label
     * and removes its row.
     */
    private void setFieldStatus(List<String> messages) {
        String text = String.join("\n", messages);
        wStatus.setText(text);
        GridData data = (GridData) wStatus.getLayoutData();
        data.exclude = text.isBlank();
        wStatus.setVisible(!text.isBlank());
        content.layout(true, true);
        scroller.setMinSize(content.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    }

    private void showValidationWarning(String message) {
        MessageBox warning = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
        warning.setText("Invalid configuration");
        warning.setMessage(message);
        warning.open();
    }

    /**
     * Follows the cause chain to the deepest cause, stopping where a cause points to itself.
     * Example: a RuntimeException wrapping an IOException with the message "denied" gives
     * "IOException: denied"; a blank message gives the full class name.
     */
    private String rootCauseMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        String message = current.getMessage();
        if (message == null || message.isBlank()) {
            return current.getClass().getName();
        }
        return current.getClass().getSimpleName() + ": " + message;
    }

    private String defaultText(String value) {
        return value == null ? "" : value;
    }

    /**
     * Enum.valueOf is case-sensitive, so "wkb_hex" or any text that is not an exact constant name
     * returns the fallback instead of throwing.
     */
    private static <E extends Enum<E>> E defaultEnum(String value, Class<E> type, E fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            return Enum.valueOf(type, value);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /**
     * Matches only the exact string type, so fields of other types that hold text are not offered.
     */
    private static List<String> stringFieldNames(IRowMeta rowMeta) {
        List<String> names = new ArrayList<>();
        for (IValueMeta valueMeta : rowMeta.getValueMetaList()) {
            if (valueMeta.getType() == IValueMeta.TYPE_STRING) {
                names.add(valueMeta.getName());
            }
        }
        return names;
    }

    /**
     * Lists only fields of the binary type, the candidates when the input is WKB_BYTES.
     */
    private static List<String> binaryFieldNames(IRowMeta rowMeta) {
        List<String> names = new ArrayList<>();
        for (IValueMeta valueMeta : rowMeta.getValueMetaList()) {
            if (valueMeta.getType() == IValueMeta.TYPE_BINARY) {
                names.add(valueMeta.getName());
            }
        }
        return names;
    }
}
