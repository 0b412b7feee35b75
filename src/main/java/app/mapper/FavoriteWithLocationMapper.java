/*
 * Converts FormRecord rows into RouteItem favorites. Form type, status, unique id, picture and
 * save state go into title, code, name, path and tag, and the record's latitude and longitude go
 * into the item's coordinates.
 */
package app.mapper;

import java.util.ArrayList;
import java.util.List;

import app.input.RouteItem;
import app.model.FormRecord;

public class FavoriteWithLocationMapper implements ListMapper<FormRecord, RouteItem>{


    @Override
    public List<RouteItem> mapAll(List<FormRecord> source){

        List<RouteItem> items = new ArrayList<>();

        // Each record produces exactly one item, in source order.
        for(FormRecord record: source){
            RouteItem routeItem = this.toFavorite(record);
            items.add(routeItem);
        }

        return items;
    }

    public RouteItem toFavorite(FormRecord record){

        RouteItem routeItem = new RouteItem();
        routeItem.setTitle(record.getFormType());
        routeItem.setCode(record.getFormStatus());
        routeItem.setName(record.getUniqueId());
        routeItem.setPath(record.getPicture());
        routeItem.setTag(record.getSaveState());

        // The coordinates object owned by the new RouteItem is filled in place and then set back
        // on it.
        RouteItem.Coordinates coordinates = routeItem.getCoordinates();

        coordinates.setLatitude(record.getLatitude());
        coordinates.setLongitude(record.getLongitude());
        routeItem.setCoordinates(coordinates);

        return routeItem;
    }


}
