package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ralrevik.data.MagentoBaseData;
import com.ralrevik.data.SliderData;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Test;

/** Reaches the stand-in server by the app's own URLs: hosts file and https trust set in surefire's argLine. */
public class StandInServerTest {
    private final OkHttpClient client = new OkHttpClient();

    private String fetch(Request request) throws Exception {
        try (Response response = client.newCall(request).execute()) {
            assertEquals(200, response.code());
            return response.body().string();
        }
    }

    @Test
    public void answersSplashAndSlidersFromSeed() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            // SplashContentsDownloadTask: getCartImageUrl() (Singapore) + "api/splashlist"
            JsonObject splash = new Gson().fromJson(fetch(new Request.Builder()
                    .url("https://tv3.service.example/app/" + "api/splashlist").get().build()), JsonObject.class);
            assertEquals(3, splash.get("version").getAsInt());
            String image = splash.getAsJsonArray("contents").get(0).getAsJsonObject().get("url").getAsString();
            assertEquals("https://tv3.service.example/images/splash-1.png", image);
            try (Response png = client.newCall(new Request.Builder().url(image).build()).execute()) {
                byte[] bytes = png.body().bytes();
                assertEquals("PNG", new String(bytes, 1, 3, "ISO-8859-1"));
                assertEquals(360, bytes[18] << 8 & 0xff00 | bytes[19] & 0xff); // IHDR width
            }

            // PlayeService.getSlidersForGroup: Retrofit on getAboutUrl(), JSON body
            String body = "{\"api_username\":\"u\",\"api_password\":\"p\",\"group_id\":\"1\",\"store_id\":\"1\"}";
            MagentoBaseData<List<SliderData>> sliders = new Gson().fromJson(fetch(new Request.Builder()
                    .url("https://dportal.service.example/" + "gamificsliders/api/getSliders")
                    .post(RequestBody.create(MediaType.parse("application/json"), body)).build()),
                    new TypeToken<MagentoBaseData<List<SliderData>>>() {}.getType());
            assertEquals(200, sliders.code);
            assertEquals(3, sliders.data.size());
            SliderData first = sliders.data.get(0);
            assertEquals(2, first.slider_id);
            assertEquals(3, first.category_id);
            assertEquals("https://dportal.service.example/images/slider-2.png", first.img_url);
            assertTrue(sliders.data.get(2).link_group_id == 3);
        } finally {
            server.stop();
        }
    }
}
