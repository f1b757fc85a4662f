/*
 * Turns a JSON template file into an array of FieldExtractor objects for the KML import. readItems
 * reads the top-level "@items" array, and for each entry parseItem picks the extractor class whose
 * simple name equals the entry's "@type". The chosen builder passes any type-specific value to the
 * constructor, then applyCommonFields sets the fields every extractor shares. Entries of an
 * unrecognised type are skipped, and a null or missing file gives an empty array.
 */
package jalvorix;

import app.kml.importer.DescriptionExtractor;
import app.kml.importer.FieldExtractor;
import app.kml.importer.FolderExtractor;
import app.kml.importer.HtmlTableExtractor;
import app.kml.importer.NameExtractor;
import app.kml.importer.NestedDataExtractor;
import app.kml.importer.SimpleDataExtractor;
import app.pipe.PipeMaterial;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class KmlItemParser {

    private static final Logger log = LoggerFactory.getLogger(KmlItemParser.class);

    private FieldExtractor parseRowItem(JSONObject rowItem) {
        HtmlTableExtractor htmlTableExtractor = new HtmlTableExtractor(rowItem.optString("rowHeader"));
        applyCommonFields(htmlTableExtractor, rowItem);
        return htmlTableExtractor;
    }

    private FieldExtractor parseSimpleItem(JSONObject simpleItem) {
        FolderExtractor folderExtractor = new FolderExtractor();
        applyCommonFields(folderExtractor, simpleItem);
        return folderExtractor;
    }

    private FieldExtractor parseHeaderItem(JSONObject headerItem) {
        NameExtractor nameExtractor = new NameExtractor();
        applyCommonFields(nameExtractor,headerItem);
        return nameExtractor;
    }

    // The item type is matched against the extractor class names
    private FieldExtractor parseItem(String type, JSONObject item){

        // Checked in order, first match wins; for example "@type": "simpledataextractor" fails the
        // first five tests and builds a SimpleDataExtractor from its key.
        if(type.equalsIgnoreCase(HtmlTableExtractor.class.getSimpleName())){
            return parseRowItem(item);
        }

        if(type.equalsIgnoreCase(FolderExtractor.class.getSimpleName())){
            return parseSimpleItem(item);
        }

        if(type.equalsIgnoreCase(NameExtractor.class.getSimpleName())){
            return parseHeaderItem(item);
        }

        if(type.equalsIgnoreCase(DescriptionExtractor.class.getSimpleName())){
            return parseGroupItem(item);
        }

        if(type.equalsIgnoreCase(NestedDataExtractor.class.getSimpleName())){
            return parseSchemaItem(item);
        }

        if(type.equalsIgnoreCase(SimpleDataExtractor.class.getSimpleName())){
            return parseKeyItem(item);
        }

        // null marks an unknown type, which readItems drops.
        return null;
    }

    /**
     * Missing schemaUrl or key become optString's default value instead of raising an error.
     */
    private FieldExtractor parseSchemaItem(JSONObject schemaItem) {
        NestedDataExtractor nestedDataExtractor = new NestedDataExtractor(schemaItem.optString("schemaUrl"), schemaItem.optString("key"));
        applyCommonFields(nestedDataExtractor,schemaItem);
        return nestedDataExtractor;
    }

    private FieldExtractor parseGroupItem(JSONObject groupItem) {
        DescriptionExtractor descriptionExtractor = new DescriptionExtractor();
        applyCommonFields(descriptionExtractor,groupItem);
        return descriptionExtractor;
    }

    private FieldExtractor parseKeyItem(JSONObject keyItem) {
        SimpleDataExtractor simpleDataExtractor = new SimpleDataExtractor(keyItem.optString("key"));
        applyCommonFields(simpleDataExtractor, keyItem);
        return simpleDataExtractor;
    }

    /**
     * patternStr feeds setPattern, and noPipe feeds setStrict, with an absent noPipe read as
     * false. material is optional, but when present its name must match a PipeMaterial constant
     * exactly; otherwise valueOf throws IllegalArgumentException, which readItems does not catch.
     */
    private void applyCommonFields(FieldExtractor fieldExtractor, JSONObject item){
        fieldExtractor.setPattern(item.optString("patternStr"));
        fieldExtractor.setStrict(item.optBoolean("noPipe"));

        JSONObject material = item.optJSONObject("material");
        if(material != null){
            fieldExtractor.setMaterial(PipeMaterial.valueOf(material.optString("name")));
        }
    }

    FieldExtractor[] readItems(File sourceFile) {
        List<FieldExtractor> pipeItems = new ArrayList<>();

        if(sourceFile != null && sourceFile.exists()){
            try {
                JSONObject jsonResources = new JSONObject(FileUtils.readFileToString(sourceFile));
                JSONArray items = jsonResources.getJSONArray("@items");

                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    String itemType = item.getString("@type");

                    FieldExtractor params = parseItem(itemType, item);

                    if(params != null){
                        pipeItems.add(params);
                    }
                }
            }
            catch (IOException | JSONException e){
                log.error(e.getMessage());
            }
        }

        return pipeItems.toArray(new FieldExtractor[0]);
    }

}
