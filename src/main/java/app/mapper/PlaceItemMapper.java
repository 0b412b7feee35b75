/*
 * Builds Selection entries from FormRecord rows. The unique id becomes the title, form type the
 * subtitle, status the key, picture the text and origin the hint, and the record itself is kept as
 * the source.
 */
package app.mapper;

import java.util.ArrayList;
import java.util.List;

import app.input.Selection;
import app.model.FormRecord;

public class PlaceItemMapper implements ListMapper<FormRecord, Selection> {

    @Override
    public List<Selection> mapAll(List<FormRecord> source) {
        List<Selection> items = new ArrayList<>();

        // A null source gives an empty list. toItem never returns null, so each record yields one
        // entry.
        if(source != null) {
            for (FormRecord record : source) {
                Selection selection = this.toItem(record);
                if(selection != null){
                    items.add(selection);
                }
            }
        }
        return items;
    }


    public Selection toItem(FormRecord record){
        Selection selection = new Selection();
        selection.setTitle(record.getUniqueId());
        selection.setSubtitle(record.getFormType());
        selection.setKey(record.getFormStatus());
        // Storing the record lets code that receives the Selection reach the full FormRecord.
        selection.setSource(record);
        selection.setText(record.getPicture());
        selection.setHint(record.getFormOrigin());
        return selection;
    }

}
