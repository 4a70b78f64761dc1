// Stand-in for the maker's sound decryption (the maker's crypt library): no decryption is done;
// the player is prepared from the file as it is stored.
package jp.co.obraria.app.android.lib.crypt;

import android.media.MediaPlayer;

import java.io.IOException;

public class CYDecrypt {

    public MediaPlayer CYLoadMediaPlayFromEncrypted(String path) throws IOException {
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        return player;
    }
}
