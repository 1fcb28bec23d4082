/*
 * Drives a 128x160 full-screen MIDP game. A thread requests a repaint about every 100 ms, and each
 * paint call first applies any pending scene change, then runs the handler for screenState: the
 * intro logo, the menus, the story screens, the game screens or game over. Key callbacks only
 * latch one action in keyAction, which paint consumes; directions stay latched while their key is
 * held. Menu and story choices rebuild menuItems, update the options and saveData byte arrays, and
 * set pendingState so that the next frame builds a GameScreen. Text comes from a per-language file
 * of zero-terminated strings and is drawn glyph by glyph from a bitmap font, and options persist
 * in a record store.
 */
package ATS;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Canvas and Runnable in one: run supplies the frame clock and paint does the game work.
 * keyAction, screenState, pendingState and needsRedraw are shared by the key callbacks, the frame
 * thread and paint.
 */
public class GameCanvas extends Canvas implements Runnable
{ 
    /**
     * Player for the vibration tune; it is replaced on each playVibration call after the old one
     * is closed.
     */
    private Player vib = null;
    /**
     * Player for the current music track; playMidi closes it before making a new one, while
     * stopMidi only stops it.
     */
    private Player midi = null;

    /**
     * Called at the end of the constructor, so the canvas covers the whole area that every
     * hard-coded 128x160 draw call assumes.
     */
    public void enterFullScreen()
    {
        setFullScreenMode(true);
    }

    /**
     * Hook run when the intro has loaded the shared images and switched to the menu; it is empty
     * here.
     */
    public void onReady()
    {
    }

    /**
     * Translates a raw key code into the single pending action in keyAction. keyHeld marks the key
     * as down, and keySeen is cleared so that a release arriving before the next paint does not
     * wipe the action unseen. Star and pound keep their raw codes and the two soft keys are mapped
     * by hand. Every other code goes through getGameAction, which gives 0 for a key with no game
     * action.
     */
    protected void keyPressed(int arg_keyCode)
    {
        keyHeld=true;
        keySeen=false;
    	if (arg_keyCode==KEY_STAR)
    	{
            keyAction=KEY_STAR;
            return;
    	}
    	if (arg_keyCode==KEY_POUND)
    	{
            keyAction=KEY_POUND;
            return;
    	}
        // Code -8 leaves keyAction as it was, though keyHeld and keySeen were already updated
        // above.
        if (arg_keyCode==-8)
        {
            return;
        }
        // soft keys: -7 goes back (GAME_A), -6 selects
        if (arg_keyCode==-7)
        {
            // GAME_A is the back action for every screen, so a key that getGameAction maps to
            // GAME_A also acts as back.
            keyAction=GAME_A;
            return;
        }
        if (arg_keyCode==-6)
        {
            keyAction=FIRE;
            return;
        }
        keyAction=getGameAction(arg_keyCode);
    }

    /**
     * Makes a fresh player for each buzz, closing the one before, only while vibration is on.
     * Failures are ignored.
     */
    public void playVibration()
    {
        if (options[1]==1)
        {
            try
            {
                if (vib!=null)
                {
                    vib.close();
                }
                // A new resource stream is opened for each player, since the previous player has
                // just been closed.
                vib=Manager.createPlayer(getClass().getResourceAsStream("/vib.imy"),"audio/imelody");
                // The player goes through realize, prefetch and start in that order, with the loop
                // count set before start; a count of 1 plays the tune once.
                vib.realize();
                vib.setLoopCount(1);
                vib.prefetch();
                vib.start();
            }
            catch (Exception e)
            {
            }
        }
    }

    public void onPaintStart()
    {
    }
    
    /**
     * Starts track arg_midiNum (0 Menu, 1 LevelComplete, 2 CompanyLogo, 3 GameOver) only while
     * music is on in options[0]. The previous player is closed first, so at most one track plays.
     * Any failure is swallowed, and the caller never sees an error.
     */
    public void playMidi(int arg_midiNum)
    {
    	if (options[0]==1)
    	{
    		try
       		{   
    			InputStream s=null;
    			if (midi!=null)
    			{
    				midi.close();
    			}
    			// An index outside 0-3 leaves s null; createPlayer then rejects the null stream,
    			// and the catch leaves no track playing.
    			switch (arg_midiNum)
    			{
    				case 0:
    					s=getClass().getResourceAsStream("/Menu.mid");
    					break;
    				case 1:
    					s=getClass().getResourceAsStream("/LevelComplete.mid");
    					break;
    				case 2:
    					s=getClass().getResourceAsStream("/CompanyLogo.mid");
    					break;
    				case 3:
    					s=getClass().getResourceAsStream("/GameOver.mid");
    					break;
    			}
       			midi=Manager.createPlayer(s,"audio/midi");
       			midi.realize();
       			midi.setLoopCount(1);
       			midi.prefetch();
       			midi.start();
       		}
       		catch (Exception e)
       		{
       		}
    	}
    }
    
    /**
     * Stops the current track but keeps the player; the next playMidi closes it and replaces it.
     * Does nothing before the first track has been made.
     */
    public void stopMidi()
    {
    	try
    	{
    		if (midi!=null)
           	{
    			midi.stop();
           	}
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * Restores saved state from two record stores. The first record of TSPTableInfo fills saveData
     * and decides canContinue, and the first record of TSPGameInfo replaces options. With saved
     * options the main menu is built; without them this first run shows the language list. Any
     * exception skips the rest of the try block, so full-screen mode is set after it.
     */
    public GameCanvas()
    {
    	// Default all-zero 67-byte save, kept when TSPTableInfo has no record; canContinue then
    	// keeps its initial false.
    	saveData=new byte[67];
        try
        {
        	// Opened with create set to true, so a missing store is made empty instead of failing.
        	RecordStore store = RecordStore.openRecordStore("TSPTableInfo", true);
            RecordEnumeration records = null;
            int count = store.getNumRecords();
            if ( count != 0 )
            {
                // Only the first id the enumeration returns is read, so any further records are
                // ignored.
                records = store.enumerateRecords( null, null, true );

                saveData   = store.getRecord( records.nextRecordId() );
                // The Continue entry is shown only when a save exists with byte 64 nonzero and
                // byte 65 not 12 or 27.
                canContinue = true;
                if (saveData[64]==0)
                {
                	canContinue = false;
                }
                if (saveData[65]==12)
                {
                	canContinue = false;
                }
                if (saveData[65]==27)
                {
                	canContinue = false;
                }
            }
            store.closeRecordStore();
            // The game info store is read after the table store. Its record becomes options
            // itself, normally the 4 bytes that saveGameInfo writes.
            store = RecordStore.openRecordStore("TSPGameInfo", true);
            count = store.getNumRecords();
            if ( count != 0 )
            {
                records = store.enumerateRecords( null, null, true );

                // loadStrings depends on options[3], so it runs after options is read. With the
                // Continue entry, the main menu opens on it.
                options   = store.getRecord( records.nextRecordId() );
                loadStrings();
                menuItems.addElement(getString(0));
                menuItems.addElement(getString(1));
                if (canContinue)
                {
                	menuItems.addElement(getString(2));
                }
                menuItems.addElement(getString(3));
                menuItems.addElement(getString(4));
                menuItems.addElement(getString(5));
                if (canContinue)
                {
                	menuIndex=2;
                }
                else
                {
                	menuIndex=0;
                }
            }
            else
            {
            	// First run: strings load in language 0 (the default options[3]), and the language
            	// names are literals, so they show before any language is chosen. The cursor
            	// starts on options[3].
            	loadStrings();
                menuItems.addElement("English");
                menuItems.addElement("Français");
                menuItems.addElement("Español");
                menuItems.addElement("Deutsch");
                menuIndex=options[3];
            }
            store.closeRecordStore();
            // If anything above throws, this line is skipped and fontImage stays null.
            fontImage = Image.createImage("/Alpha.png");
        }
        catch (Exception e)
        {
        }
        enterFullScreen();
    }
    
    /**
     * Starts the frame loop on a new thread. run resets stopped to false, so the loop lasts until
     * stopped is set to true.
     */
    public void startThread()
    {
    	new Thread(this).start();
    }

    /**
     * Frame clock: it sleeps, stamps the time and requests a repaint until stopped is true.
     * Example: 30 ms since the last stamp gives a 70 ms wait; 120 ms gives 100 - 120 = -20, which
     * the floor raises to 3 ms.
     */
    public void run()
    { 
        long    nowTime = System.currentTimeMillis();
        long    waitTime;
        boolean hidden = false;
        
        stopped = false;
        // frameCounter restarts at 0 with each run call; paint uses its low three bits for the
        // menu blink.
        frameCounter=0;
        while (!stopped)
        {
            // Paces frames at about 100 ms. nowTime is stamped just after the sleep, so each wait is
            // 100 ms less the work of the frame before it. The 3 ms floor applies when a frame
            // overran.
            waitTime = 100 - (System.currentTimeMillis() - nowTime);
            if (waitTime < 3)
            {
            	waitTime = 3;
        	}
            try
            {
                Thread.sleep(waitTime);
            }
            catch (Exception e)
            {
            }
            nowTime = System.currentTimeMillis();
            // The repaint is requested even while hidden. The visibility check only lets the first
            // visible frame after a hidden spell set needsRedraw, so that screen is drawn in full
            // again.
            repaint();
            if (!isShown())
            {
      	    	hidden = true;
      	    	continue;
       	    }
            if (hidden)
            {
       	    	hidden = false;
       	    	needsRedraw = true;
       	   	}
        }
    }
    
    // paint is called by EVERY FRAME
    protected void paint (Graphics g)
    {
        // One frame: keySeen marks the current action as seen, so a key released after this point
        // is cleared by keyReleased. A pending change is applied before dispatch, so a GameScreen
        // requested in the previous frame exists before its state first updates it.
        frameCounter++;
        keySeen=true;

        onPaintStart();
        if (pendingState != 0)
        {
            applyPendingState();
        }
        switch (screenState)
        {
            case 0:
                handleMenuInput(g);
                break;
            case 1:
                // State 1: FIRE advances the scene's stage and GAME_A leaves for the menu.
                // pendingState 4 makes the next frame restart the menu music through
                // applyPendingState.
                if (keyAction == FIRE)
                {
                    gameScene.nextStage();
                }
                if (keyAction == GAME_A)
                {
                    screenState = 0;
                    pendingState = 4;
                    needsRedraw = true;
                }
                // State 1 consumes every action in the frame it arrives, held directions included.
                keyAction = 0;
                // While a change is pending, only the loading text is drawn and the frame returns
                // before the scene is updated or painted; the change runs at the top of the next
                // paint.
                if (pendingState != 0)
                {
                    drawText(g, "Loading...", 1, 0, 50, 0);
                    return;
                }
                gameScene.update();
                // Rechecked after update: the scene was given this canvas and can change the
                // public screenState, and a scene that left state 1 is not painted.
                if (screenState == 1)
                {
                    gameScene.paint(g);
                }
                break;
            case 2:
                // State 2 hands any action to the scene; a held direction is passed again on every
                // frame until it is released.
                if (keyAction != 0)
                {
                    gameScene.handleKey(keyAction);
                }
                // A change requested since the top of this frame shows the loading text instead of
                // updating the scene.
                if (pendingState != 0)
                {
                    drawText(g, "Loading...", 1, 0, 50, 0);
                }
                else
                {
                    gameScene.updateState();
                    // Same recheck as in state 1, for state 2.
                    if (screenState == 2)
                    {
                        gameScene.paint(g);
                    }
                }
                break;
            case 3:
                drawGameOverScreen(g);
                break;
            case 4:
                try
                {
                    // State 4, the intro: introTimer counts down 60 frames, about 6 s at the 100
                    // ms pace. Only the frame at 60 draws the logo, centred at 64,80 on a black
                    // 128x160 screen, and starts its music; later frames only count down.
                    if (introTimer != 0)
                    {
                        if (introTimer == 60)
                        {
                            g.setColor(0);
                            g.fillRect(0, 0, 128, 160);
                            g.drawImage(
                                Image.createImage("/GF.png"),
                                64, 80,
                                Graphics.HCENTER | Graphics.VCENTER);
                            playMidi(2);
                            System.gc();
                        }
                        introTimer--;
                    }
                    else
                    {
                        // Timer at 0: the four shared images are loaded, then the menu opens with
                        // needsRedraw set, so its first frame draws everything. If any load
                        // throws, screenState stays 4 and the loading is tried again on the next
                        // frame.
                        menuBackground = Image.createImage("/Menu.png");
                        tableImage = Image.createImage("/Table.png");
                        uiImage = Image.createImage("/UI.png");
                        ballsImage = Image.createImage("/Balls.png");
                        screenState = 0;
                        playMidi(0);
                        needsRedraw = true;
                        onReady();
                    }
                }
                catch (Exception e)
                {
                }
                break;
            case 5:
                handleStoryMenu(g);
                break;
        }
        // Directions stay latched across frames while their key is down, so a held key keeps
        // acting; any other action, and a direction already let go, is consumed in this frame.
        if (!keyHeld ||
            keyAction!=LEFT &&
            keyAction!=RIGHT &&
            keyAction!=UP &&
            keyAction!=DOWN)
        {
            // Example: with LEFT held, keyHeld is true and keyAction stays LEFT, so state 2 passes
            // LEFT to the scene again next frame; FIRE is cleared even while it is held.
            keyAction=0;
        }
    }

    /**
     * Runs the main, settings and language menus, which share menuItems and menuIndex and differ
     * only in the strings listed. UP and DOWN move the cursor with wrap-around. FIRE clears the
     * list and rebuilds it for the chosen entry, which it identifies by comparing text with
     * getString results or the language literals, and GAME_A goes back. Drawing follows input: in
     * full when needsRedraw is set, otherwise as a blink of the selected row.
     */
    private void handleMenuInput(Graphics g)
    {
        switch (keyAction)
        {
            case UP:
                // Example with 6 entries: UP at index 0 gives -1, which wraps to 5.
                menuIndex--;
                if (menuIndex<0)
                {
                    menuIndex=menuItems.size()-1;
                }
                keyAction=0;
                needsRedraw=true;
                break;
            case DOWN:
                // DOWN at the last index reaches size() and wraps to 0.
                menuIndex++;
                if (menuIndex==menuItems.size())
                {
                    menuIndex=0;
                }
                keyAction=0;
                needsRedraw=true;
                break;
            case FIRE:
                // The chosen text is read before the list is cleared, since every branch below
                // rebuilds menuItems from empty, and branches that do not set menuIndex leave it
                // at 0.
                String currentItem = (String)menuItems.elementAt(menuIndex);
                menuItems.removeAllElements();
                menuIndex=0;
                keyAction=0;
                needsRedraw=true;
                if (currentItem.equals(getString(0)))
                {
                    // First main entry: the story screen at step 0, character select, with the
                    // main menu list rebuilt behind it.
                    screenState = 5;
                    saveData[65]=0;
                    needsRedraw=true;
                    menuItems.addElement(getString(0));
                    menuItems.addElement(getString(1));
                    if (canContinue)
                    {
                        menuItems.addElement(getString(2));
                    }
                    menuItems.addElement(getString(3));
                    menuItems.addElement(getString(4));
                    menuItems.addElement(getString(5));
                    return;
                }
                else if (currentItem.equals(getString(1)))
                {
                    // Second main entry: the story screen at step 21 with saveData[64] set to 3,
                    // so FIRE there loads the game scene as steps 21-26 do.
                    screenState = 5;
                    saveData[65]=21;
                    saveData[64]=3;
                    needsRedraw=true;
                    menuItems.addElement(getString(0));
                    menuItems.addElement(getString(1));
                    if (canContinue)
                    {
                        menuItems.addElement(getString(2));
                    }
                    menuItems.addElement(getString(3));
                    menuItems.addElement(getString(4));
                    menuItems.addElement(getString(5));
                    return;
                }
                else if (currentItem.equals(getString(5)))
                {
                    // The last main entry quits: destroyApp, then notifyDestroyed ends the MIDlet.
                    Main.instance.destroyApp(false);
                    Main.instance.notifyDestroyed();
                    return;
                }
                else if (currentItem.equals("Español"))
                {
                    // Each language entry stores its index in options[3] (English 0, Français 1,
                    // Español 2, Deutsch 3), reloads the string file, rebuilds the main menu in
                    // that language and saves options. Saving creates the TSPGameInfo record, so
                    // later launches skip the language list.
                    options[3]=2;
                    loadStrings();
                    menuItems.addElement(getString(0));
                    menuItems.addElement(getString(1));
                    if (canContinue)
                    {
                    	menuItems.addElement(getString(2));
                    }
                    menuItems.addElement(getString(3));
                    menuItems.addElement(getString(4));
                    menuItems.addElement(getString(5));
                    if (canContinue)
                    {
                    	menuIndex=2;
                    }
                    else
                    {
                    	menuIndex=0;
                    }
                    saveGameInfo();
                }
                else if (currentItem.equals("Deutsch"))
                {
                    options[3]=3;
                    loadStrings();
                    menuItems.addElement(getString(0));
                    menuItems.addElement(getString(1));
                    if (canContinue)
                    {
                    	menuItems.addElement(getString(2));
                    }
                    menuItems.addElement(getString(3));
                    menuItems.addElement(getString(4));
                    menuItems.addElement(getString(5));
                    if (canContinue)
                    {
                    	menuIndex=2;
                    }
                    else
                    {
                    	menuIndex=0;
                    }
                    saveGameInfo();
                }
                else if (currentItem.equals("Français"))
                {
                    options[3]=1;
                    loadStrings();
                    menuItems.addElement(getString(0));
                    menuItems.addElement(getString(1));
                    if (canContinue)
                    {
                    	menuItems.addElement(getString(2));
                    }
                    menuItems.addElement(getString(3));
                    menuItems.addElement(getString(4));
                    menuItems.addElement(getString(5));
                    if (canContinue)
                    {
                    	menuIndex=2;
                    }
                    else
                    {
                    	menuIndex=0;
                    }
                    saveGameInfo();
                }
                else if (currentItem.equals("English"))
                {
                    options[3]=0;
                    loadStrings();
                    menuItems.addElement(getString(0));
                    menuItems.addElement(getString(1));
                    if (canContinue)
                    {
                    	menuItems.addElement(getString(2));
                    }
                    menuItems.addElement(getString(3));
                    menuItems.addElement(getString(4));
                    menuItems.addElement(getString(5));
                    if (canContinue)
                    {
                    	menuIndex=2;
                    }
                    else
                    {
                    	menuIndex=0;
                    }
                    saveGameInfo();
                }
                else if (currentItem.equals(getString(7)))
                {
                    // Language entry of the settings menu: the four names are listed in index
                    // order, so options[3] puts the cursor on the current language.
                    menuItems.addElement("English");
                    menuItems.addElement("Français");
                    menuItems.addElement("Español");
                    menuItems.addElement("Deutsch");
                    menuIndex=options[3];
                }
                else if (currentItem.equals(getString(3)))
                {
                    // Settings entry: the first row is string 9 while music is on and 8 while it
                    // is off, and the second is 11 or 10 by the same rule for vibration. Then come
                    // the language entry and string 6, and the cursor starts on that last row.
                    if (options[0]==1)
                    {   
                        menuItems.addElement(getString(9));
                    }
                    else
                    {
                        menuItems.addElement(getString(8));
                    }
                    if (options[1]==1)
                    {
                        menuItems.addElement(getString(11));
                    }
                    else
                    {
                        menuItems.addElement(getString(10));
                    }
                    menuItems.addElement(getString(7));
                    menuItems.addElement(getString(6));
                    menuIndex=menuItems.size()-1;
                }
                else if (currentItem.equals(getString(8)))
                {
                    // Choosing string 8 turns music on and starts the menu track at once; the
                    // cursor stays at 0, on the music row.
                    options[0]=1;
                    playMidi(0);
                    menuItems.addElement(getString(9));
                    if (options[1]==1)
                    {
                        menuItems.addElement(getString(11));
                    }
                    else
                    {
                        menuItems.addElement(getString(10));
                    }
                    menuItems.addElement(getString(7));
                    menuItems.addElement(getString(6));
                    saveGameInfo();
                }
                else if (currentItem.equals(getString(9)))
                {
                    // Choosing string 9 clears options[0] before stopMidi, so later playMidi calls
                    // do nothing until music is turned back on.
                    options[0]=0;
                    menuItems.addElement(getString(8));
                    if (options[1]==1)
                    {
                        menuItems.addElement(getString(11));
                    }
                    else
                    {
                        menuItems.addElement(getString(10));
                    }
                    menuItems.addElement(getString(7));
                    menuItems.addElement(getString(6));
                    stopMidi();
                    saveGameInfo();
                }
                else if (currentItem.equals(getString(10)))
                {
                    if (options[0]==1)
                    {   
                        menuItems.addElement(getString(9));
                    }
                    else
                    {
                        menuItems.addElement(getString(8));
                    }
                    // options[1] is set before playVibration, which only plays while it is 1, so
                    // choosing this entry buzzes once; the cursor stays on row 1.
                    options[1]=1;
                    menuItems.addElement(getString(11));
                    menuItems.addElement(getString(7));
                    menuItems.addElement(getString(6));
                    menuIndex=1;
                    playVibration();
                    saveGameInfo();
                }
                else if (currentItem.equals(getString(11)))
                {
                    if (options[0]==1)
                    {   
                        menuItems.addElement(getString(9));
                    }
                    else
                    {
                        menuItems.addElement(getString(8));
                    }
                    // Vibration off: no buzz is played, and the cursor stays on row 1.
                    options[1]=0;
                    menuItems.addElement(getString(10));
                    menuItems.addElement(getString(7));
                    menuItems.addElement(getString(6));
                    menuIndex=1;
                    saveGameInfo();
                }
                else if (currentItem.equals(getString(6)))
                {
                    menuItems.addElement(getString(0));
                    menuItems.addElement(getString(1));
                    if (canContinue)
                    {
                    	menuItems.addElement(getString(2));
                    }
                    menuItems.addElement(getString(3));
                    menuItems.addElement(getString(4));
                    menuItems.addElement(getString(5));
                    // The cursor returns to the settings entry: index 3 with the Continue entry,
                    // 2 without.
                    if (canContinue)
                    {
                    	menuIndex=3;
                    }
                    else
                    {
                    	menuIndex=2;
                    }
                }
                else if (currentItem.equals(getString(4)))
                {
                    // Entry 4 starts state 1 with pendingState 3, a GameScreen(this, false, true).
                    // The main menu is rebuilt with the cursor on this entry (4 with Continue, 3
                    // without), and the loading text is drawn now, returning before the blink
                    // code.
                    menuItems.addElement(getString(0));
                    menuItems.addElement(getString(1));
                    if (canContinue)
                    {
                    	menuItems.addElement(getString(2));
                    }
                    menuItems.addElement(getString(3));
                    menuItems.addElement(getString(4));
                    menuItems.addElement(getString(5));
                    if (canContinue)
                    {
                    	menuIndex=4;
                    }
                    else
                    {
                    	menuIndex=3;
                    }
                    pendingState=3;
                    screenState=1;
                    stopMidi();
                    g.setClip(0,0,128,160);
                    g.drawImage(menuBackground,0,0,0);
                    drawText(g,"Loading...",1,0,50,0);
                    return;
                }
                else if (currentItem.equals(getString(2)))
                {
                    // The Continue entry is listed unconditionally, since choosing it means it was
                    // shown.
                    menuItems.addElement(getString(0));
                    menuItems.addElement(getString(1));
                    menuItems.addElement(getString(2));
                    menuItems.addElement(getString(3));
                    menuItems.addElement(getString(4));
                    menuItems.addElement(getString(5));
                    // Continue uses state 2 with pendingState 2, a GameScreen(this, true, false),
                    // and draws the loading text before returning.
                    screenState=2;
                    stopMidi();
                    pendingState=2;
                    g.setClip(0,0,128,160);
                    g.drawImage(menuBackground,0,0,0);
                    drawText(g,"Loading...",1,0,50,0);
                    return;
                }
                // Branches that fall through reach the full redraw below, because needsRedraw was
                // set before them.
                break;
            // GAME_A: from the settings list (it holds string 6) or the language list (it holds
            // English), it returns to the main menu on the settings entry. From any other list it
            // quits.
            case GAME_A:
                keyAction=0;
                needsRedraw=true;
                boolean goToSettings = false;
                for (int i=0;i<menuItems.size();i++)
                {
                    String s = (String)menuItems.elementAt(i);
                    if (s.equals(getString(6)))
                    {
                    	goToSettings = true;
                    }
                    if (s.equals("English"))
                    {
                    	goToSettings = true;
                    }
                }
                menuItems.removeAllElements();
                menuIndex=0;
                if (goToSettings)
                {
                	menuItems.addElement(getString(0));
                    menuItems.addElement(getString(1));
                    if (canContinue)
                    {
                    	menuItems.addElement(getString(2));
                    }
                    menuItems.addElement(getString(3));
                    menuItems.addElement(getString(4));
                    menuItems.addElement(getString(5));
                    if (canContinue)
                    {
                    	menuIndex=3;
                    }
                    else
                    {
                    	menuIndex=2;
                    }
                }
                else
                {
                	Main.instance.destroyApp(false);
                	Main.instance.notifyDestroyed();
                	return;
                }
                break;
        }
        // Full redraw: the background, then each entry centred (anchor 1) on an 8-pixel row from y
        // 50; entry i sits at y = 50 + 8i, so entry 3 is at 74.
        if (needsRedraw)
        {
            needsRedraw=false;
            g.setClip(0,0,128,160);
            g.drawImage(menuBackground,0,0,0);
            for (int i=0;i<menuItems.size();i++)
            {
                drawText(g,(String)menuItems.elementAt(i),1,0,50+i*8,0);
            }
        }
        else
        {
            // Blink: on frames where frameCounter mod 8 is 0, the selected row is covered with
            // background clipped to its 8-pixel strip, and on the next frame its text is drawn
            // again. Only that strip is touched, so the entry is hidden one frame in eight.
            if ((frameCounter&7)==0)
            {
                g.setClip(0,50+menuIndex*8,128,8);
                g.drawImage(menuBackground,0,0,0);
            }
            else
            {
                if ((frameCounter&7)==1)
                {
                    drawText(g,(String)menuItems.elementAt(menuIndex),1,0,50+menuIndex*8,0);
                }
            }
        }
    }

    /**
     * Carries out the change a handler requested in an earlier frame. Values 1-3 build a new
     * GameScreen with the flag pair for the story (false,false), Continue (true,false) or entry 4
     * (false,true), and 4 restarts the menu music. The value is reset to 0 afterwards, unlisted
     * values included, so each request runs once.
     */
    void applyPendingState()
    {
        switch (pendingState)
        {
            case 1:
                gameScene = new GameScreen(this, false, false);
                break;
            case 2:
                gameScene = new GameScreen(this, true, false);
                break;
            case 3:
                gameScene = new GameScreen(this, false, true);
                break;
            case 4:
                playMidi(0);
                break;
        }
        pendingState = 0;
    }

    /**
     * State 5 handler: saveData[65] holds the story step, and needsRedraw decides whether that
     * step is drawn again.
     */
    private void handleStoryMenu(Graphics arg_g)
    {
        // FIRE acts on the step in saveData[65]. Step 0 fixes the character and moves to step 1.
        // Steps 1-11 and 21-26 load the game scene. Steps 12 and 27-31 return to a main menu
        // without the Continue entry. Other steps only set needsRedraw.
        if (keyAction == FIRE)
        {
            needsRedraw = true;
            switch (saveData[65])
            {
                case 0:
                    saveData[65] = 1;
                    // Copies the chosen character into byte 66. Byte 64 becomes nonzero, which
                    // the constructor needs in order to show the Continue entry.
                    saveData[66] = options[2];
                    saveData[64] = 10;
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                    // Steps 1-11 set canContinue and load state 2 with pendingState 1, a
                    // GameScreen(this, false, false); the loading text is drawn in this frame.
                    screenState = 2;
                    canContinue = true;
                    stopMidi();
                    pendingState = 1;
                    arg_g.setClip(0, 0, 128, 160);
                    arg_g.drawImage(menuBackground, 0, 0, 0);
                    drawText(arg_g, "Loading...", 1, 0, 50, 0);
                    break;
                case 12:
                    screenState = 0;
                    playMidi(0);
                    // canContinue stays cleared for the rest of this run. saveGameInfo stores
                    // only options, not saveData.
                    canContinue=false;
                    saveGameInfo();
                    // Main menu without the Continue entry, cursor on the first entry.
                    menuItems.removeAllElements();
                    menuItems.addElement(getString(0));
                    menuItems.addElement(getString(1));
                    menuItems.addElement(getString(3));
                    menuItems.addElement(getString(4));
                    menuItems.addElement(getString(5));
                    menuIndex=0;
                    break;
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                    // Steps 21-26 act as steps 1-11 do.
                    screenState = 2;
                    canContinue = true;
                    pendingState = 1;
                    stopMidi();
                    arg_g.setClip(0, 0, 128, 160);
                    arg_g.drawImage(menuBackground, 0, 0, 0);
                    drawText(arg_g, "Loading...", 1, 0, 50, 0);
                    break;
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                    // Steps 27-31 return as step 12 does, but the cursor lands on the second
                    // entry, index 1.
                    screenState = 0;
                    playMidi(0);
                    canContinue=false;
                    saveGameInfo();
                    menuItems.removeAllElements();
                    menuItems.addElement(getString(0));
                    menuItems.addElement(getString(1));
                    menuItems.addElement(getString(3));
                    menuItems.addElement(getString(4));
                    menuItems.addElement(getString(5));
                    menuIndex=1;
                    break;
            }
        }
        else
        {
            // Back on step 1 returns to step 0. keyAction is cleared here, so the step-0 switch
            // below does not treat the same press as a return to the menu.
            if (saveData[65] == 1 && keyAction == GAME_A)
            {
                saveData[65] = 0;
                keyAction = 0;
                needsRedraw = true;
            }
            // Step 0: LEFT and RIGHT cycle options[2] over 0-2 with wrap-around (LEFT from 0 gives
            // -1, which is set to 2) and save options on each change. GAME_A leaves for the main
            // menu with the cursor at 0.
            if (saveData[65] == 0)
            {
                switch (keyAction)
                {
                    case LEFT:
                        options[2]--;
                        if (options[2] < 0)
                        {
                            options[2] = 2;
                        }
                        keyAction = 0;
                        needsRedraw = true;
                        saveGameInfo();
                        break;
                    case RIGHT:
                        options[2]++;
                        if (options[2] > 2)
                        {
                            options[2] = 0;
                        }
                        keyAction = 0;
                        needsRedraw = true;
                        saveGameInfo();
                        break;
                    case GAME_A:
                        keyAction = 0;
                        screenState = 0;
                        needsRedraw = true;
                        menuItems.removeAllElements();
                        menuItems.addElement(getString(0));
                        menuItems.addElement(getString(1));
                        if (canContinue)
                        {
                            menuItems.addElement(getString(2));
                        }
                        menuItems.addElement(getString(3));
                        menuItems.addElement(getString(4));
                        menuItems.addElement(getString(5));
                        menuIndex = 0;
                        return;
                }
            }
            // Redraw of the current step: the background first, then the step's text; steps not
            // listed below get only the background.
            if (needsRedraw)
            {
                needsRedraw = false;
                arg_g.setClip(0, 0, 128, 160);
                arg_g.drawImage(menuBackground, 0, 0, 0);
                switch (saveData[65])
                {
                    // Character select: title string 12 centred at y 117, labels 13-15 at x 10,
                    // arrows at x 30 and 94 on y 60 around the portrait drawn at 48,45, and the
                    // name with two star rows at x 80.
                    case 0:
                        drawText(arg_g, getString(12), 1, 0, 117, 0);
                        drawText(arg_g, getString(13), 0, 10, 89, 0);
                        drawText(arg_g, getString(14), 0, 10, 97, 0);
                        drawText(arg_g, getString(15), 0, 10, 105, 0);
                        drawText(arg_g, "<", 0, 30, 60, 0);
                        drawText(arg_g, ">", 0, 94, 60, 0);
                        // Each redraw creates the portrait image again from its resource; a failed
                        // load skips the portrait and its texts but keeps the rest of the screen.
                        try
                        {
                            switch (options[2])
                            {
                                case 0:
                                    arg_g.setClip(0, 0, 128, 160);
                                    arg_g.drawImage(
                                        Image.createImage("/Ken.png"),
                                        48, 45,
                                        0);
                                    drawText(arg_g, "Ken", 0, 80, 89, 0);
                                    drawText(arg_g, "***", 0, 80, 97, 0);
                                    drawText(arg_g, "*", 0, 80, 105, 0);
                                    break;
                                case 1:
                                    arg_g.setClip(0, 0, 128, 160);
                                    arg_g.drawImage(
                                        Image.createImage("/Pam.png"),
                                        48, 45,
                                        0);
                                    drawText(arg_g, "Pam", 0, 80, 89, 0);
                                    drawText(arg_g, "**", 0, 80, 97, 0);
                                    drawText(arg_g, "**", 0, 80, 105, 0);
                                    break;
                                case 2:
                                    arg_g.setClip(0, 0, 128, 160);
                                    arg_g.drawImage(
                                        Image.createImage("/Ike.png"),
                                        48, 45,
                                        0);
                                    drawText(arg_g, "Ike", 0, 80, 89, 0);
                                    drawText(arg_g, "*", 0, 80, 97, 0);
                                    drawText(arg_g, "***", 0, 80, 105, 0);
                                    break;
                            }
                        }
                        catch (Exception e)
                        {
                        }
                        
                        break;
                    case 1:
                        // Story pages: two strings drawn with anchor 4, wrapped from x 4 within a
                        // right limit of 124, starting at y 50 and 70. Even steps pair their text
                        // with string 47.
                        drawText(arg_g, getString(16), 4, 4, 50, 124);
                        drawText(arg_g, getString(17), 4, 4, 70, 124);
                        break;
                    case 2:
                        drawText(arg_g, getString(18), 4, 4, 50, 124);
                        drawText(arg_g, getString(47), 4, 4, 70, 124);
                        break;
                    case 3:
                        drawText(arg_g, getString(20), 4, 4, 50, 124);
                        drawText(arg_g, getString(21), 4, 4, 70, 124);
                        break;
                    case 4:
                        drawText(arg_g, getString(22), 4, 4, 50, 124);
                        drawText(arg_g, getString(47), 4, 4, 70, 124);
                        break;
                    case 5:
                        drawText(arg_g, getString(23), 4, 4, 50, 124);
                        drawText(arg_g, getString(24), 4, 4, 70, 124);
                        break;
                    case 6:
                        drawText(arg_g, getString(25), 4, 4, 50, 124);
                        drawText(arg_g, getString(47), 4, 4, 70, 124);
                        break;
                    case 7:
                        drawText(arg_g, getString(26), 4, 4, 50, 124);
                        drawText(arg_g, getString(27), 4, 4, 70, 124);
                        break;
                    case 8:
                        drawText(arg_g, getString(28), 4, 4, 50, 124);
                        drawText(arg_g, getString(47), 4, 4, 70, 124);
                        break;
                    case 9:
                        drawText(arg_g, getString(29), 4, 4, 50, 124);
                        drawText(arg_g, getString(30), 4, 4, 70, 124);
                        break;
                    case 10:
                        drawText(arg_g, getString(31), 4, 4, 50, 124);
                        drawText(arg_g, getString(47), 4, 4, 70, 124);
                        break;
                    case 11:
                        drawText(arg_g, getString(32), 4, 4, 50, 124);
                        drawText(arg_g, getString(33), 4, 4, 70, 124);
                        break;
                    case 12:
                        try
                        {
                            // Step 12: the chosen portrait, string 39 centred at y 87 and string
                            // 40 wrapped from y 100.
                            switch (options[2])
                            {
                                case 0:
                                    arg_g.setClip(0, 0, 128, 160);
                                    arg_g.drawImage(
                                        Image.createImage("/Ken.png"),
                                        48, 45,
                                        0);
                                    break;
                                case 1:
                                    arg_g.setClip(0, 0, 128, 160);
                                    arg_g.drawImage(
                                        Image.createImage("/Pam.png"),
                                        48, 45,
                                        0);
                                    break;
                                case 2:
                                    arg_g.setClip(0, 0, 128, 160);
                                    arg_g.drawImage(
                                        Image.createImage("/Ike.png"),
                                        48, 45,
                                        0);
                                    break;
                            }
                        }
                        catch (Exception e)
                        {
                        }
                        drawText(arg_g, getString(39), 1, 0, 87, 0);
                        drawText(arg_g, getString(40), 4, 4, 100, 124);
                        break;
                    case 21:
                        // Steps 21-25 reuse the first strings of steps 2, 4, 6, 8 and 10, and step
                        // 26 uses string 34; all of them pair it with string 47.
                        drawText(arg_g, getString(18), 4, 4, 50, 124);
                        drawText(arg_g, getString(47), 4, 4, 70, 124);
                        break;
                    case 22:
                        drawText(arg_g, getString(22), 4, 4, 50, 124);
                        drawText(arg_g, getString(47), 4, 4, 70, 124);
                        break;
                    case 23:
                        drawText(arg_g, getString(25), 4, 4, 50, 124);
                        drawText(arg_g, getString(47), 4, 4, 70, 124);
                        break;
                    case 24:
                        drawText(arg_g, getString(28), 4, 4, 50, 124);
                        drawText(arg_g, getString(47), 4, 4, 70, 124);
                        break;
                    case 25:
                        drawText(arg_g, getString(31), 4, 4, 50, 124);
                        drawText(arg_g, getString(47), 4, 4, 70, 124);
                        break;
                    case 26:
                        drawText(arg_g, getString(34), 4, 4, 50, 124);
                        drawText(arg_g, getString(47), 4, 4, 70, 124);
                        break;
                    case 27:
                        // Step 27 is step 12 without the portrait, with string 41 below.
                        drawText(arg_g, getString(39), 1, 0, 87, 0);
                        drawText(arg_g, getString(41), 4, 4, 100, 124);
                        break;
                }
            }
        }
    }

    /**
     * Game over screen. It is drawn once per needsRedraw, and FIRE returns to the main menu
     * without the Continue entry.
     */
    private void drawGameOverScreen(Graphics g)
    {
        if (keyAction==FIRE)
        {
            // FIRE goes to the main menu without the Continue entry, cursor at 0. needsRedraw
            // makes the menu draw in full next frame, and nothing is drawn in this one.
            screenState=0;
            playMidi(0);
            canContinue=false;
            saveGameInfo();
            menuItems.removeAllElements();
            menuItems.addElement(getString(0));
            menuItems.addElement(getString(1));
            menuItems.addElement(getString(3));
            menuItems.addElement(getString(4));
            menuItems.addElement(getString(5));
            menuIndex=0;
            needsRedraw=true;
        }
        else
        {
            if (needsRedraw)
            {
                needsRedraw=false;
                g.setClip(0,0,128,160);
                g.drawImage(menuBackground,0,0,0);
                // String 42 centred at y 50, then string 43 wrapped from y 70.
                drawText(g,getString(42),1,0,50,0);
                drawText(g,getString(43),4,4,70,124);
            }
        }
    }

    /**
     * Deleting and recreating the store keeps exactly one record, the one the constructor reads.
     * Only the 4 option bytes are written. A failed delete, as when no store exists yet, is
     * ignored, and so is any write error; a failed add still closes the store.
     */
    void saveGameInfo()
    {
        try
        {
            RecordStore.deleteRecordStore("TSPGameInfo");
        }
        catch (Exception e)
        {
        }
        RecordStore store = null;
        try
        {
        	store = RecordStore.openRecordStore("TSPGameInfo", true);
            // Offset 0 and length 4 write bytes 0-3: music, vibration, character and language.
            store.addRecord(options,0,4);
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            try
            {
                // If openRecordStore itself failed, store is null and this call throws, which the
                // inner catch absorbs.
                store.closeRecordStore();
            }
            catch (Exception e2)
            {
            }
        }
    }

    protected void keyRepeated(int arg_keyCode)
    {
        // Auto-repeat re-enters keyPressed, which latches the action again and clears keySeen
        // again, so a held key keeps producing actions wherever repeats are sent.
        keyPressed(arg_keyCode);
    }

    /**
     * Clears any latched direction, ending movement when the key is let go. A key let go before a
     * frame has seen it is left for that frame, which uses it once.
     */
    protected void keyReleased(int arg_keyCode)
    {
       keyHeld=false;
       if (keySeen)
       {
           keyAction=0;
       }
    }

    /**
     * Fills charsWidth with each char's advance in pixels and returns their sum; charsWidth must
     * be at least as long as str. Widths come from a fixed table: 3-7 for the listed narrow or
     * wide marks and letters, and 8, a full glyph cell, for everything else. Example: "Loading..."
     * is six letters at 8, i at 3 and three dots at 3, so 48 + 3 + 9 = 60.
     */
    private int measureText(String str, int[] charsWidth)
    {
        int i;
        int totalWidth = 0;
        char c;

        for (i = 0; i < str.length(); i++)
        {
            c = str.charAt(i);
            switch (c)
            {
                case ' ':
                case 'Ì':
                case 'Í':
                case 'Î':
                case 'Ï':
                case 'ì':
                case 'í':
                case 'î':
                case 'ï':
                case ',':
                case ';':
                case '`':
                    charsWidth[i] = 4;
                    totalWidth += 4;
                    break;
                case '.':
                case '\'':
                case '1':
                case 'i':
                case 'l':
                case '¡':
                case '|':
                    charsWidth[i] = 3;
                    totalWidth += 3;
                    break;
                case ':':
                case 'I':
                    charsWidth[i] = 3;
                    totalWidth += 3;
                    break;
                case '!':
                    charsWidth[i] = 3;
                    totalWidth += 3;
                    break;
                case '(':
                case ')':
                case '-':
                case '=':
                    charsWidth[i] = 5;
                    totalWidth += 5;
                    break;
                case '"':
                    charsWidth[i] = 5;
                    totalWidth += 5;
                    break;
                case '+':
                case '[':
                case ']':
                case '^':
                    charsWidth[i] = 6;
                    totalWidth += 6;
                    break;
                case '{':
                case '}':
                case '~':
                case '_':
                    charsWidth[i] = 7;
                    totalWidth += 7;
                    break;
                default:
                    charsWidth[i] = 8;
                    totalWidth += 8;
                    break;
            }
        }
        return totalWidth;
    }
    
    // anchor bits: 1 centre, 2 right-align, 4 word-wrap at wrapWidth
    public void drawText(Graphics g, String textStr, int anchor, int x, int y, int wrapWidth)
    {
        int x_cur   = x;
        int w;
        int i,j,wrd;
        char c;

        int[] charsWidth = new int[textStr.length()];
        // Widths are measured once and reused for alignment, word wrap and advancing the pen.
        int stringWidth = measureText(textStr, charsWidth);
        // Graphics.HCENTER is 1, so anchor value 1 centres on the 128-pixel screen and ignores x:
        // "Loading..." at 60 pixels starts at 64 - 30 = 34. Value 2 right-aligns the text to end
        // at 128.
        if ((anchor & 3) == Graphics.HCENTER)
        {
            x_cur = 64 - (stringWidth >> 1);
        }
        if ((anchor & 3) == 2)
        {
            x_cur = 128 - stringWidth;
        }
        // x keeps the aligned start, so wrapped lines return to it.
        x=x_cur;
        if ((anchor & 4) == 4)
        {
            // Wrap mode: each pass measures the word from i to the next space or end, moves 9
            // pixels down to a new line if the word would pass wrapWidth, then draws the word and
            // skips one space.
            i = 0;
            while (i < textStr.length())
            {
                j    = i;
                wrd   = 0;
                c = textStr.charAt(j);
                while (c != ' ' && c != 0)
                {
                    wrd += charsWidth[j];
                    j++;
                    if (j < textStr.length())
                    {
                        c = textStr.charAt(j);
                    }
                    else
                    {
                        c = 0;
                    }
                }
                if (x_cur + wrd > wrapWidth)
                {
               		x_cur=x;
              		y+=9;
                }
                c = textStr.charAt(i);
                while (c != ' ' && c != 0)
                {
                    // Chars above 127 move down by 32, so Latin-1 chars from 160 follow the ASCII
                    // glyphs, starting at glyph index 96.
                    if (c > 127)
                    {
                        c-=32;
                    }
                    // Glyph index c - 32 picks an 8x8 cell on a sheet 16 cells wide: the low four
                    // bits times 8 give the column, the rest times 8 the row. Example: 'A' (65)
                    // has index 33, column 264 & 127 = 8 and row (33 >> 4) * 8 = 16. The clip
                    // limits drawing to one cell, and the sheet is shifted so that cell lands at
                    // x_cur, y.
                    j = ((c - 32) * 8) & (128 - 1);
                    w = ((c - 32) >> 4) * 8;
                    g.setClip(x_cur, y, 8, 8);
                    g.drawImage(fontImage, x_cur - j, y - w, 0);
                    x_cur += charsWidth[i];
                    i++;
                    if (i < textStr.length())
                    {
                        c = textStr.charAt(i);
                    }
                    else
                    {
                        c = 0;
                    }
                }
                // Skips the space or end that stopped the word and advances by the 4-pixel space
                // width.
                i++;
	            x_cur+=4;
            }
        }
        else
        {
            // Without wrap, every char goes on one line, advancing by its measured width.
            for (i = 0; i < textStr.length(); i++)
            {
                c = textStr.charAt(i);
                if (c > 127)
                {
                    c-=32;
                }
                j = ((c - 32) * 8) & (128 - 1);
                w = ((c - 32) >> 4) * 8;
                g.setClip(x_cur, y, 8, 8);
                g.drawImage(fontImage, x_cur - j, y - w, 0);
                x_cur += charsWidth[i];
            }
        }
    }

    /**
     * Loads the 70 zero-terminated strings of the language in options[3] (0 Eng, 1 Fra, 2 Spa, 3
     * Ger). A first pass reads the file byte by byte only to find where each string starts; the
     * resource is then opened again, since that stream has been read to the end, and read whole
     * into stringData. Any exception ends loading quietly.
     */
    private void loadStrings()
    {
        int     i, j;

        // 71 offsets: one start per string plus the end of the last, so each length is the
        // difference of two neighbours.
        stringOffsets=new int[71];
        try
        {
            InputStream s = null;
            switch (options[3])
            {
                case 0:
		            while (s==null)
	                {
	                	s = this.getClass().getResourceAsStream("/Eng.dat");
	                }
                    break;
                case 1:
		            while (s==null)
	                {
                    	s = this.getClass().getResourceAsStream("/Fra.dat");
	                }
                    break;
                case 2:
		            while (s==null)
	                {
                    	s = this.getClass().getResourceAsStream("/Spa.dat");
	                }
                    break;
                case 3:
		            while (s==null)
	                {
                    	s = this.getClass().getResourceAsStream("/Ger.dat");
	                }
                    break;
            }
            i = 0;
            // Each string's offset is recorded before its bytes are counted, and its terminator
            // adds 1. Example: "OK" then "No" give offsets 0, 3 and 6.
            for (j = 0; j < 70; j++)
            {
                stringOffsets[j] = i;
                while (s.read() != 0)
                {
                    i++;
                }
                i++;
            }
            // i is now the total byte count of all 70 strings, terminators included, and sizes
            // stringData.
            stringOffsets[70] = i;
            s.close();
            s = null;
	        switch (options[3])
	        {
	            case 0:
	                while (s==null)
	                {
	                	s = this.getClass().getResourceAsStream("/Eng.dat");
	                }
	                break;
	            case 1:
	                while (s==null)
	                {
	                	s = this.getClass().getResourceAsStream("/Fra.dat");
	                }
	                break;
	            case 2:
	                while (s==null)
	                {
	                	s = this.getClass().getResourceAsStream("/Spa.dat");
	                }
	                break;
	            case 3:
	                while (s==null)
	                {
	                	s = this.getClass().getResourceAsStream("/Ger.dat");
	                }
	                break;
	        }
	        stringData=new byte[i];
            j = 0;
            // read may return fewer bytes than asked, so it repeats until all i bytes are in.
            while (j!=i)
            {
                j += s.read(stringData, j, i - j);
            }
            s.close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Copies string index (0-69) out of stringData. The length, offsets[index+1] - offsets[index],
     * includes the zero terminator, so the result ends with char 0: it equals other getString
     * results but not a literal of the same text, and drawText's wrap mode treats that 0 as the
     * end. Bytes are decoded with the platform default encoding.
     */
    public String getString(int index)
    {
        byte[]  str    = new byte[stringOffsets[index + 1] - stringOffsets[index]];
        System.arraycopy(stringData, stringOffsets[index], str, 0, str.length);
        return new String(str);
    }

    /**
     * Loop flag for run, which sets it false on start and loops until it is true again.
     */
    public boolean  stopped = true;
    /**
     * Counts paint calls; only its low three bits are used, for the menu blink.
     */
    private int   frameCounter = 0;
    /**
     * Defaults are music on, vibration on, character 1 and language 0, replaced by the stored
     * record when TSPGameInfo has one.
     */
    public byte[] options = {1,1,1,0};
    // Options index:
    // 0 - music on/off 
    // 1 - vibration on/off
    // 2 - character
    // 3 - language

    public byte[] saveData = null;
    // Save data index:
    // 64 - 0 when there is no story to continue
    // 65 - story step: 0 character select, 1-11 story, 12 and 27-31 end, 21-26 continued story
    // 66 - current character 0-Ken,1-Pam,2-Ike

    private boolean canContinue = false;
    
    /**
     * Created by applyPendingState and used by states 1 and 2; it is null until the first game
     * starts.
     */
    private GameScreen gameScene = null;
    /**
     * Concatenated bytes of every string of the current language, replaced by each loadStrings
     * call.
     */
    private byte[]    stringData = null;
    private int[]     stringOffsets = null;
    
    /**
     * Starts at 4, the intro, so the first frames show the logo before any menu image is loaded.
     */
    public byte  screenState = 4;
    // 0 - menu,1,2 - game screens
    // 3 - game over screen,4-logo and loading(first time),5-story screen
    
    private int keyAction = 0;
    /**
     * True from keyPressed until keyReleased; it lets a direction stay latched across frames.
     */
    private boolean keyHeld = false;
    /**
     * Set by paint and cleared by keyPressed; it tells keyReleased whether a frame has already
     * seen the action.
     */
    private boolean keySeen = false;

    /**
     * Selected row of menuItems, which is also the row the blink redraws.
     */
    public int menuIndex = 0;
    /**
     * Strings of the list shown in state 0, compared by content to decide what FIRE does.
     */
    public Vector menuItems = new Vector();
    /**
     * Bitmap font sheet of 8x8 glyphs, 16 per row, starting at char 32.
     */
    private Image fontImage = null;
    /**
     * Loaded at the end of the intro and drawn as the background of the menus, story pages,
     * loading text and game over screen.
     */
    public Image menuBackground = null;
    public Image tableImage = null;
    public Image uiImage = null;
    public Image ballsImage = null;

    /**
     * Frames left on the logo: 60 draws it, and 0 loads the images and opens the menu.
     */
    public int introTimer = 60;

    /**
     * Requests a full redraw from the menu, story and game over handlers, which clear it after
     * drawing; it is also set when the canvas is shown again.
     */
    public boolean needsRedraw = true;
    /**
     * Change to run at the top of the next paint: 0 none, 1-3 build a GameScreen, 4 restarts the
     * menu music.
     */
    public int pendingState = 0;

}
