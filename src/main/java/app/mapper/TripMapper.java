/*
 * Builds Record objects from FormRecord rows by copying the record's fields across and then adding
 * data from DataStore and DownloadHelper. toTrip loads the fields JSON from the store when it is
 * missing, and pulls attachment values out of it with AttachmentMap. It looks up an id for each
 * value through buildIdMap and raises the count when every id resolves. For records in the SAVED
 * state it also adds the id/label details stored for the form. Each store lookup calls useHelper,
 * queries, then calls reset.
 */
package app.mapper;

import com.zalretix.Utilities.audiorecorder.Axonator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.db2.DataStore;
import app.download.DownloadHelper;
import app.input.Record;
import app.model.FormRecord;
import app.util.AttachmentMap;

public class TripMapper implements ListMapper<FormRecord, Record> {

    /**
     * Duplicate tags collapse to one key holding the id looked up last; an empty list gives an
     * empty map.
     */
    private Map<String, Long> buildIdMap(List<String> tags) {
        Map<String, Long> idMap = new HashMap<>();

        for(String tag : tags){
            idMap.put(tag, DownloadHelper.findIdByUri(tag));
        }
        return idMap;
    }

    @Override
    public List<Record> mapAll(List<FormRecord> source) {
        List<Record> items = new ArrayList<>();

        if(source == null) return items;

        for(FormRecord record : source) {
            Record trip = this.toTrip(record);
            if(trip != null){
                items.add(trip);
            }
        }
        return items;
    }

    // true only when the map is non-empty and no id is -1
    public boolean allResolved(Map<String, Long> stringLongMap){
        // For example, {a=5, b=-1} stops at b and returns false, while {a=5} returns true. An
        // empty or null map returns false.
        boolean allGood = false;
        if(stringLongMap == null) return allGood;
        if(stringLongMap.isEmpty()) return allGood;
        allGood = true;
        Set<Map.Entry<String, Long>> entries = stringLongMap.entrySet();
        for(Map.Entry<String, Long> entry: entries){
            allGood &= entry.getValue() != -1;
            if(!allGood){break;}
        }
        return allGood;
    }

    public Record toTrip(FormRecord fr){

        if(fr == null) return null;
        Record trip = new Record();
        trip.setId(fr.getSavedId());
        trip.setKey(fr.getUniqueId());
        trip.setTitle(fr.getFormType());
        trip.setDescription(fr.getFormStatus());
        trip.setSubtitle(fr.getPicture());
        trip.setDuration(fr.getFormId());
        trip.setCoverUrl(fr.getSaveState());
        // Enabled follows whether a draft is saved for the unique id, and it sets the base count:
        // 1 when enabled, 0 otherwise.
        boolean draftSaved = FormRecord.isDraftSaved(trip.getKey());
        trip.setEnabled(draftSaved);
        trip.setSummary(fr.getFormOrigin());
        trip.setNote(fr.getFormCode());

        // When the record arrives without fields JSON, the JSON is read from the stored item with
        // the same unique id and written back onto fr. The caller's record is therefore changed.
        if(fr.getFieldsJson() == null){
            DataStore dataStore = new DataStore(Axonator.getContext());
            dataStore.useHelper();
            FormRecord ffr = dataStore.findItemByName(fr.getUniqueId());
            dataStore.reset();
            fr.setFieldsJson(ffr.getFieldsJson());
        }

        if(trip.isEnabled()){
            trip.setCount(1);
        }else{
            trip.setCount(0);
        }

        // collect the attachment values from the fields json and resolve their ids
        String fieldsJson = fr.getFieldsJson();
        // Count becomes 3 only when there is at least one attachment and every attachment maps to
        // an id other than -1; otherwise it keeps the 1 or 0 set above. For example, two
        // attachments with ids 7 and 9 give 3, while one id of -1 leaves the count unchanged.
        if(fieldsJson != null) {
            Map<String, String> extrasMap = AttachmentMap.parse(fieldsJson);
            List<String> extrasList = new ArrayList<>();
            // Only the values of the attachment map are kept, in the map's iteration order.
            for(Map.Entry<String, String> extra: extrasMap.entrySet()){
                extrasList.add(extra.getValue());
            }
            trip.setTags(extrasList);
            Map<String, Long> stringLongMap = this.buildIdMap(extrasList);
            trip.setExtras(stringLongMap);
            boolean allResolved = allResolved(trip.getExtras());
            if(allResolved){
                trip.setCount(3);
            }
        } else {
            // Without fields JSON, tags and extras are set to empty collections, so later reads
            // get empty values instead of null.
            List<String> extrasList = new ArrayList<>();
            trip.setTags(extrasList);
            Map<String, Long> stringLongMap = this.buildIdMap(trip.getTags());
            trip.setExtras(stringLongMap);
        }

        // Only records whose save state is exactly SAVED get the stored item details, each added
        // as a label with its id.
        if("SAVED".equals(fr.getSaveState())){

            DataStore dataStore = new DataStore(Axonator.getContext());
            dataStore.useHelper();
            List<FormRecord.IdLabel> itemDetails = dataStore.getItemDetails(fr.getFormId());
            dataStore.reset();

            for(FormRecord.IdLabel idLabel: itemDetails){
                trip.addItem(idLabel.getLabel(), idLabel.getId());
            }

        }

        return trip;
    }
}
