/*
 * Caches up to three MIDI players in slots keyed by track id and plays them from a polling loop.
 * play only records which slot should sound next and whether it loops. The stopping and starting
 * happen in the static update, which must be called regularly. loadTrack reuses a slot that
 * already holds the track, else takes a free slot, else evicts one in round-robin order through
 * nextSlot. All of this state is static, but the constructor re-creates the arrays.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer {
    /**
     * players[i] and trackIds[i] describe the same slot, and a trackIds entry of -1 marks that
     * slot as empty.
     */
    public static Player[] players;
    public static int[] trackIds;
    /**
     * The slot update should act on next, or -1 when nothing is pending.
     */
    public static int currentSlot;
    public static boolean loop = false;
    /**
     * The slot evicted when all slots are taken; it wraps back to 0 after the last slot.
     */
    public static int nextSlot = 0;
    /**
     * Time of the last update pass in GameCanvas.now units, used to throttle idle passes.
     */
    public static long lastUpdate;

    public MidiPlayer() {
        players = new Player[3];
        trackIds = new int[3];

        for (int i=0; i<trackIds.length; i++) {
            trackIds[i]=-1; // -1 quiere decir que es track es nula o no existe en memoria
        }

        currentSlot = -1;
        lastUpdate = GameCanvas.now;

        // Loading track 0 and closing it straight away leaves every slot empty again, with
        // trackIds[0] back at -1.
        loadTrack(0);
        closePlayer(0);
    }

    /**
     * Returns the slot holding trackId, or -1 on failure. Example: slots hold tracks 2, 1 and 3
     * and nextSlot is 0; a request for track 0 closes slot 0, loads track 0 there, and moves
     * nextSlot to 1.
     */
    public final int loadTrack(int trackId) {
        int selected = -1;

        for (int i=0; i<trackIds.length; i++) {
            if (trackIds[i]==trackId) {
                return i;
            }
        }

        for (int i=0; i<trackIds.length; i++) {
            if (selected!=-1)break;
            if (trackIds[i]==-1) {
                selected=i;
            }
        }

        if (selected==-1) {
            try {
                closePlayer(nextSlot);

                selected=nextSlot;
                nextSlot++;

                if (nextSlot==players.length){
                    nextSlot=0;
                }
            } catch(Exception e) {
                return -1;
            }
        }
        
        int track;
        try {
            InputStream is;
            is = getClass().getResourceAsStream(new StringBuffer().append("/").append(trackFileName(trackId)).toString());
            players[selected] = Manager.createPlayer(is, "audio/midi");
            track=selected;
            trackIds[track]=trackId;
        } catch(Exception e) {
            track=-1;
        }

        return track;
    }

    /**
     * A started player is stopped before it is closed, then both arrays are cleared for that slot.
     * A MediaException from stop or close leaves the slot populated.
     */
    private static void closePlayer(int index) {
        try {
            if (players[index] == null) {
                return;
            }
            if (players[index].getState()== Player.STARTED) {
                players[index].stop();
            }
            players[index].close();
            players[index] = null;
            trackIds[index] = -1;
        } catch(MediaException e) {
            e.printStackTrace();
        }
    }

    public final void releaseAll() {
        for (int i=0; i<trackIds.length; i++) {
            if (trackIds[i]!=-1) {
                closePlayer(i);
            }
        }

        currentSlot = -1;
        System.gc();
    }

    public final void play(int trackId, boolean loopTrack) {
        // Play requests are taken only while sound is on.
        if(!GameCanvas.soundOn)return;
        
        loop = loopTrack;

        int i=0;
        boolean found=false;

        for (int j=0; j<trackIds.length; j++) {
            if (found)break;
            if (trackIds[j]==trackId) {
                found=true;
                i=j;
            }
        }

        if (!found) {
            // loadTrack may return -1, which leaves currentSlot at -1, so update has nothing to
            // start.
            i=loadTrack(trackId);
        }
        
        currentSlot = i;
    }

    /**
     * Only started players are stopped and deallocated, and they keep their slots and ids. Only
     * empty slots have their id reset.
     */
    public static void deallocateAll() {
        for (int i=0; i<players.length; i++) {
            if (players[i]!=null) {
                try {
                    if(players[i].getState() == Player.STARTED){
                        players[i].stop();
                        players[i].deallocate();
                        players[i].deallocate();
                    }
                } catch(MediaException e) {
                    e.printStackTrace();
                }
            } else {
                trackIds[i]=-1; //nula
            }
        }
        currentSlot = -1;
    }

    /**
     * With nothing pending, this runs at most once per 200 units of now and only deallocates
     * prefetched players. With a pending slot it runs on every call: it stops every started player
     * except a looping current one. It then restarts a looping track whenever it is not started
     * and keeps it pending, or restarts a one-shot track and clears currentSlot.
     */
    public static void update() {
        if (GameCanvas.now - lastUpdate < 200 && currentSlot == -1) {
            return;
        }
        lastUpdate = GameCanvas.now;

        try {
            if (currentSlot == -1) {
                for (int i=0; i<players.length; i++) {
                    if (players[i]!=null && players[i].getState()== Player.PREFETCHED) {
                        players[i].deallocate();
                    }
                }
            } else {
                for (int i=0; i<players.length; i++) {
                    if (players[i]!=null) {
                        try {
                            if (players[i].getState()== Player.STARTED) {
                                if(!(loop && i==currentSlot)){
                                    players[i].stop();
                                    players[i].deallocate();
                                    players[i].deallocate();
                                }
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (loop) {
                    if(players[currentSlot].getState()!= Player.STARTED){
                        players[currentSlot].start();
                    }
                } else {
                    if (players[currentSlot].getState()== Player.STARTED) {
                        players[currentSlot].stop();
                        players[currentSlot].deallocate();
                        players[currentSlot].deallocate();
                    }
                    players[currentSlot].start();
                    currentSlot = -1;
                }
            }
        } catch(MediaException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps ids 0 to 3 to resource names; any other id gives null.
     */
    private static String trackFileName(int trackId) {
        String tmp = null;

        switch(trackId) {
            case 0:
                tmp = "MainMenu.mid";
                break;
            case 1:
                tmp = "playing.mid";
                break;
            case 2:
                tmp = "win.mid";
                break;
            case 3:
                tmp = "gameover.mid";
                break;
        }

        return tmp;
    }
}
