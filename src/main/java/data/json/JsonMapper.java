package data.json;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Maps server JSON to model objects
 *
 * @param <P>
 */
public interface JsonMapper<P> {

    /**
     * Transform JsonArray to list of P
     *
     * @param jsonArray array to map
     * @return List of P models mapped from the jsonObject values
     */
    public List<P> parseList(JSONArray jsonArray);

    /**
     * Maps a jsonObject to a P model
     *
     * @param jsonObj json object received from the server
     * @return new model
     */
    public P parseObject(JSONObject jsonObj);

}
