import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// Core class of the game.
public final class ResourceUtil extends Canvas implements Runnable {
    public static int _gameState = 0;
    public static Display _display = null;
    public static boolean _gameFlag;
    public static boolean _optionFlag = false;
    public static long _lastFrameTime;
    public static long _frameCount;
    public static int _heldKeys;
    public static int _pressedKeys;
    public static int _lastPressedKeys;
    public static int _activeKeys;
    public static int _keyDigit;
    public static int _releasedKeys;
    public static int _pendingPressed;
    public static int _pendingReleased;
    public static int _inputKeys;
    public static int _holdFrames;
    public static String _aboutLineOne;
    public static String _aboutLineTwo;
    static int _menuSelection;
    static int _stateStep;
    static boolean _pauseAllowed;
    static int _screenMode;
    static int _animStep = 0;
    static int[] _frameSequence = {0, 1, 4, 5, 0};
    public static short[] _smallTable = new short[130];
    public static boolean _loaded = false;
    public static int _baseValue = 0;
    /**
     * A static field read through a null reference never dereferences it, so this only reads
     * _baseValue.
     */
    public static int _initialValue = ((ResourceUtil) null)._baseValue;
    public static int _offset = 0;
    public static boolean _pending;
    public static int _pendingValue;
    public static short[] _bigTable = new short[1560];
    static int _bufferSize = 38144;
    static String[] _strings;
    public static int _screen;
    public static int _screenParam;
    public static boolean _isPaused;
    public static boolean _needsRepaint = true;
    public static short[] _scores;
    public static long _remainingTime;
    public static int _timeLimitIndex;
    // Match lengths: the first four are times in milliseconds, the rest are round counts.
    public static final int[] _timeLimits = {180000, 300000, 420000, 600000, 3, 5, 10, 15};
    public static int _loadCounter = 0;
    static int _activeMatch;
    // Three key sequences of the cheat code, each selecting a different effect.
    static final int[] _cheatSequenceA = {262144, 524288, 8192, 16384, 524288};
    static final int[] _cheatSequenceB = {524288, 16384, 8192, 524288, 262144};
    static final int[] _cheatSequenceC = {16384, 524288, 8192, 262144, 16384};
    static int _cheatProgress = 0;
    static boolean _cheatsEnabled = false;
    static int _cheatVariant = -1;
    public static boolean _visibilityChanged;
    public static int _resumeMusic = -1;
    static int[] _stringParams;
    static boolean _startupCheck = true;
    public static byte[][] _paletteData;
    protected static int _entrySize;
    protected static byte[] _entryIndex;
    static char[] _playerNameChars = new char[6];
    public static String _playerName;
    static char[] _teamNameChars = new char[8];
    public static String[] _teamNames = new String[4];
    static char[] _editBuffer = new char[8];
    static int _cursorPos;
    static long _lastInputTime = 0L;
    public static int _lastInputKey = 0;
    static boolean _charPending = false;
    // First letter on each of the keys 2..9, followed by the end marker.
    static final char[] _keyLetters = {'A', 'D', 'G', 'J', 'M', 'P', 'T', 'W', '['};
    public static int _currentMusic;
    public static SoundPlayer _soundPlayer;
    public static int _pendingMusic;
    public static int _stopRequest;
    static RecordStore _recordStore;
    static RecordEnumeration _recordEnum;
    static byte[] _saveData;
    static boolean _statsChanged;
    public static int _teamIndex;
    public static byte[][] _teamStats;
    public static int _statIndex;
    public static final int[][] _statSlots;

    private static void checkCheatCode() {
        if (_cheatProgress < 5) {
            if (_gameState == 5 && _cheatsEnabled) {
                if (_cheatVariant == -1) {
                    // The three sequences start with different keys, so the first key decides the
                    // variant. An exact match is required, so two keys pressed in the same frame
                    // never match.
                    if (_pendingPressed == _cheatSequenceA[_cheatProgress]) {
                        _cheatProgress++;
                        _cheatVariant = 0;
                    } else if (_pendingPressed == _cheatSequenceB[_cheatProgress]) {
                        _cheatProgress++;
                        _cheatVariant = 1;
                    } else if (_pendingPressed == _cheatSequenceC[_cheatProgress]) {
                        _cheatProgress++;
                        _cheatVariant = 2;
                    } else {
                        _cheatProgress = 0;
                        _cheatVariant = -1;
                    }
                } else if (_pendingPressed == _cheatSequenceA[_cheatProgress] && _cheatVariant == 0) {
                    _cheatProgress++;
                } else if (_pendingPressed == _cheatSequenceB[_cheatProgress] && _cheatVariant == 1) {
                    _cheatProgress++;
                } else if (_pendingPressed == _cheatSequenceC[_cheatProgress] && _cheatVariant == 2) {
                    _cheatProgress++;
                } else {
                    _cheatProgress = 0;
                    _cheatVariant = -1;
                }
            } else {
                _cheatProgress = 0;
                _cheatVariant = -1;
            }
        }
        if (_cheatProgress == 5) {
            // In timed matches, variant 0 gives side 0 a one-point lead, variant 1 gives side 1 a
            // one-point lead, and variant 2 levels the scores; only one second is then left.
            if (_timeLimitIndex <= 3) {
                if (_cheatVariant == 0) {
                    if (_scores[0] <= _scores[1]) {
                        _scores[0] = (short) (_scores[1] + 1);
                    }
                } else if (_cheatVariant == 1) {
                    if (_scores[1] <= _scores[0]) {
                        _scores[1] = (short) (_scores[0] + 1);
                    }
                } else {
                    _scores[0] = _scores[1];
                }
                _remainingTime = 1000L;
            } else if (_cheatVariant == 0) {
                // In round modes the chosen side's score is set to the mode's round count, for
                // example 5 for index 5.
                _scores[0] = (short) _timeLimits[_timeLimitIndex];
            } else {
                _scores[1] = (short) _timeLimits[_timeLimitIndex];
            }
            _cheatProgress = 0;
            _cheatVariant = -1;
        }
    }

    protected final void keyReleased(int keyCode) {
        // Bits are ORed so that several releases between two frames are all seen by the next
        // update.
        _pendingReleased |= mapKey(keyCode);
        _holdFrames = 0;
        _inputKeys = 0;
    }

    public static void clearKeys() {
        _pendingReleased = 0;
        _pendingPressed = 0;
        _heldKeys = 0;
        _inputKeys = 0;
        _pressedKeys = 0;
        _releasedKeys = 0;
        _activeKeys = 0;
    }

    public static void releaseActionKeys() {
        _heldKeys &= ~0x2010;
        _heldKeys &= ~0x100;
    }

    private static void updateKeys() {
        _pressedKeys = _pendingPressed;
        _lastPressedKeys = _pendingPressed;
        _releasedKeys = _pendingReleased;
        _heldKeys |= _pressedKeys;
        // Presses are added before releases are removed, so a key pressed and released within one
        // frame ends up not held.
        _heldKeys &= ~_releasedKeys;
        _pendingPressed = 0;
        _pendingReleased = 0;
        if (_gameState == 13 && (wasPressed(4100) || wasPressed(16392)) || _screenMode == 16 && wasPressed(256)) {
            _holdFrames++;
        }
        if (Overlay.fireHintVisible && _pressedKeys != 0 && !isDown(256)) {
            Overlay.fireHintVisible = false;
        }
        if (Overlay.selectHintVisible && _pressedKeys != 0 && !isDown(8208)) {
            Overlay.selectHintVisible = false;
        }
        _activeKeys = 0;
        _activeKeys |= _heldKeys;
        // Pressed bits are included so that a tap lasting less than a frame still counts as active
        // for this frame.
        _activeKeys |= _pressedKeys;
    }

    protected final void hideNotify() {
        _visibilityChanged = true;
        // Only a playing track is remembered, so a second hide without music keeps the earlier
        // remembered track.
        if (_currentMusic != -1) {
            _resumeMusic = _currentMusic;
        }
        _soundPlayer.pause();
        Thread.yield();
    }

    protected final void showNotify() {
        _pressedKeys = 0;
        _releasedKeys = 0;
        _heldKeys = 0;
        _pendingPressed = 0;
        _pendingReleased = 0;
        // Timers restart so that the time spent hidden is not counted as one long frame or as a
        // multi-tap pause.
        _lastFrameTime = System.currentTimeMillis();
        _lastInputTime = System.currentTimeMillis();
        clearKeys();
        _needsRepaint = true;
        // State 5, and state 10 while _loadCounter is below 20, take the else branch below.
        if (_gameState != 5 && (_gameState != 10 || _loadCounter >= 20)) {
            if (_gameState == 3 && _isPaused) {
                _screenParam = 0;
            } else if (_gameState != 8 && _resumeMusic >= 0 && _gameState != 4) {
                playMusic(_resumeMusic);
                _resumeMusic = -1;
            }
        } else if (_activeMatch >= 0 && _pauseAllowed && _gameState == 5) {
            // Coming back during a match opens the pause menu.
            _gameState = 8;
            _stateStep = 0;
            _menuSelection = 2;
            _needsRepaint = true;
            _isPaused = true;
        } else {
            setScreen(40, 0);
        }
        _visibilityChanged = true;
    }

    private static void loadStrings() {
        try {
            DataInputStream stream = openResource("/str.bin");
            int count = stream.readUnsignedShort();
            _strings = new String[count];
            _stringParams = new int[count << 1];
            for (int index = 0; index < count; index++) {
                _strings[index] = stream.readUTF();
                // A flag byte of 1 is followed by two ints stored at 2 * index and 2 * index + 1;
                // other strings keep zeros there.
                if (stream.readByte() == 1) {
                    _stringParams[index << 1] = stream.readInt();
                    _stringParams[(index << 1) + 1] = stream.readInt();
                }
            }
            closeStream(stream);
            DataInputStream aboutStream = openResource("/about.bin");
            // The leading count and the byte between the two lines are read and dropped.
            aboutStream.readUnsignedShort();
            _aboutLineOne = aboutStream.readUTF();
            aboutStream.readByte();
            _aboutLineTwo = aboutStream.readUTF();
            closeStream(aboutStream);
            // Strings 555 and 556 end with the two about lines.
            _strings[555] = new StringBuffer().append(_strings[555]).append(_aboutLineOne).toString();
            _strings[556] = new StringBuffer().append(_strings[556]).append(_aboutLineTwo).toString();
            prepareStrings();
            _startupCheck = checkSupport();
            return;
        } catch (Exception e) {
            // Any failure returns quietly and keeps whatever was loaded up to that point.
            return;
        }
    }

    // Builds a PNG from the shared header, the shared tail and the chosen palette chunk.
    public static Image createImage(byte[] data, int palette) {
        int headerLength = readShortLE(data, 0);
        int tailLength = readShortLE(data, 2);
        int paletteLength = readShortLE(data, 4);
        byte[] png = new byte[headerLength + tailLength + paletteLength];
        System.arraycopy(data, 6, png, 0, headerLength);
        // The tail goes after the gap left for the palette, so the output order is header,
        // palette, tail, although the source stores the tail before the palettes.
        System.arraycopy(data, 6 + headerLength, png, headerLength + paletteLength, tailLength);
        // The palette chunk comes after the six length bytes, the header, the tail and two more
        // bytes, and palettes sit paletteLength apart. For example, header 33, tail 12, palette
        // length 40 and palette 2 read from 6 + 33 + 12 + 2 + 80 = 133 and land at output offset
        // 33.
        System.arraycopy(data, 6 + headerLength + tailLength + 2 + palette * paletteLength, png, headerLength, paletteLength);
        return Image.createImage(png, 0, headerLength + paletteLength + tailLength);
    }

    private static int readShortLE(byte[] data, int offset) {
        // Low byte first: bytes 0x10, 0x02 give 0x0210 = 528.
        return data[offset] & 0xff | (data[offset + 1] & 0xff) << 8;
    }

    public static DataInputStream openResource(String path) {
        // The leading slash makes the path absolute from the root of the application's resources.
        return new DataInputStream(new Object().getClass().getResourceAsStream(path));
    }

    public static byte[] readEntry(DataInputStream stream, int entry) {
        try {
            seekEntry(stream, entry);
            byte[] data = new byte[_entrySize];
            stream.readFully(data);
            // Only in state 4, step 5, do three 32-byte palettes follow the entry.
            if (_stateStep == 5 && _gameState == 4) {
                _paletteData = new byte[3][32];
                stream.readFully(_paletteData[0]);
                stream.readFully(_paletteData[1]);
                stream.readFully(_paletteData[2]);
            }
            // The stream is closed here, so each call needs a freshly opened stream. Any failure
            // yields null.
            stream.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    // Reads the table of entry end offsets and skips to the start of the given entry.
    private static void seekEntry(DataInputStream stream, int entry) throws Exception {
        // The first unsigned short is the entry count; _entrySize holds it only until the entry's
        // own size replaces it below.
        _entrySize = stream.readUnsignedShort();
        _entryIndex = new byte[_entrySize * 2];
        stream.readFully(_entryIndex);
        int start = 0;
        if (entry > 0) {
            start = readShortBE(_entryIndex, (entry - 1) * 2);
        }
        // The table holds each entry's end offset, and an entry starts where the previous one
        // ends. With ends 10, 25, 40, entry 1 starts at 10 and is 15 bytes long.
        _entrySize = readShortBE(_entryIndex, entry * 2) - start;
        // The start offset counts from the first byte after the table.
        stream.skip(start);
    }

    static int readShortBE(byte[] data, int offset) {
        // Unsigned: bytes 0xFF, 0xFE give 65534.
        return (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
    }

    private static int readSignedShortBE(byte[] data, int offset) {
        // The high byte keeps its sign: 0xFF, 0xFE give -2.
        return data[offset] << 8 | data[offset + 1] & 0xff;
    }

    private static void writeShortBE(byte[] data, int offset, int value) {
        // Only the low 16 bits are kept: 300 becomes 0x01, 0x2C.
        data[offset + 1] = (byte) (value & 0xff);
        data[offset] = (byte) (value >> 8 & 0xff);
    }

    private static void closeStream(InputStream stream) {
        try {
            stream.close();
        } catch (Exception e) {}
        // Memory is freed even when closing fails.
        freeMemory();
    }

    // Text entry for the player name (screen 52) or a team name.
    private static void updateNameEntry() {
        drawBackground(false);
        int offset;
        char[] chars;
        int maxLength;
        int boxX;
        int boxWidth;
        int textX;
        // Player name bytes start at save offset 21 (six bytes). Team names start at 28 + 9 *
        // team, eight bytes each.
        if (_screen == 52) {
            drawHeader(204);
            drawTitle(new StringBuffer().append(_strings[207]).append(" 1/2").toString());
            offset = 21;
            chars = _playerNameChars;
            maxLength = 6;
            boxX = 32;
            boxWidth = 64;
            textX = 34;
        } else {
            if (_teamIndex == 0) {
                drawTitle(new StringBuffer().append(_strings[236]).append(" 1/3").toString());
            } else {
                drawTitle(new StringBuffer().append(_strings[208]).append("-").append(_teamIndex).append("   1/3").toString());
            }
            if (_teamIndex == 0) {
                drawHeader(205, 204);
                offset = 28;
            } else if (_teamIndex == 1) {
                drawHeader(206, 204);
                offset = 37;
            } else if (_teamIndex == 2) {
                drawHeader(206, 204);
                offset = 46;
            } else {
                drawHeader(206, 204);
                offset = 55;
            }
            chars = _teamNameChars;
            maxLength = 8;
            boxX = 22;
            boxWidth = 84;
            textX = 24;
        }
        if (chars[0] != '\0' && _cursorPos > 0) {
            drawSoftKeys(true, 79, 78);
        } else {
            _cursorPos = 0;
            drawSoftKeys(true, -1, 75);
        }
        drawBox(5325117, -1, boxX, 60, boxWidth, 13);
        for (int index = 0; index < maxLength; index++) {
            _editBuffer[index] = chars[index];
            drawString(String.valueOf(_editBuffer[index]), textX + index * 10, 64, 8192);
            // The cursor mark shows during six of every twelve frames.
            if (index == _cursorPos && _frameCount % 12L >= 6L) {
                drawString("-", textX + index * 10, 68, 8192);
            }
        }
        if (_inputKeys != 0) {
            if ((_inputKeys & 8) != 0) {
                if (chars[_cursorPos] != '\0') {
                    _cursorPos++;
                    if (_cursorPos > maxLength - 1) {
                        _cursorPos = maxLength - 1;
                    } else {
                        _lastInputKey = 0;
                    }
                    _charPending = false;
                }
            } else if ((_inputKeys & 0x100000) != 0) {
                _lastInputKey = 0;
                if (_cursorPos > 0) {
                    // On an empty slot the cursor first steps back, so the delete removes the last
                    // letter typed.
                    if (chars[_cursorPos] == '\0') {
                        _cursorPos--;
                    }
                    chars[_cursorPos] = '\0';
                    _charPending = true;
                } else {
                    char[] empty = new char[maxLength];
                    _cursorPos = 0;
                    if (_screen == 52) {
                        setScreen(51, _saveData[18]);
                    } else {
                        int length = 0;
                        for (int index = 0; index < maxLength; index++) {
                            _saveData[offset + index] = (byte) empty[index];
                            if (empty[index] != '\0') {
                                length++;
                            }
                        }
                        _teamNames[_teamIndex] = new String(empty, 0, length);
                        if (_teamIndex == 0) {
                            setScreen(53, 0);
                        } else if (_teamIndex == 1) {
                            setScreen(81, 0);
                        } else {
                            _teamIndex--;
                            setScreen(67, 0);
                        }
                    }
                    clearKeys();
                }
            } else if ((_inputKeys & 0x200000) == 0 && (_inputKeys & 0x10) == 0 || _cursorPos <= 0) {
                if ((_inputKeys & 0x3fc00) != 0) {
                    typeCharacter(maxLength, chars);
                    _lastInputTime = System.currentTimeMillis();
                }
            } else {
                // Confirming an empty name is ignored.
                if (chars[0] == '\0') {
                    return;
                }
                _lastInputKey = 0;
                int length = 0;
                for (int index = 0; index < maxLength; index++) {
                    _saveData[offset + index] = (byte) chars[index];
                    if (chars[index] != '\0') {
                        length++;
                    }
                }
                if (_screen == 52) {
                    _playerName = new String(chars, 0, length);
                    setScreen(53, 0);
                } else {
                    // This must come before the write at index 10, because copying with -1
                    // allocates fresh arrays and would drop that value.
                    copyTeamStats(-1);
                    _teamNames[_teamIndex] = new String(chars, 0, length);
                    setScreen(62, 0);
                    _teamStats[_teamIndex][10] = 100;
                }
                clearKeys();
            }
            _inputKeys = 0;
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - _lastInputTime > 1000L) {
            // After a pause the typed letter is accepted and the cursor moves on.
            if (_cursorPos < maxLength - 1 && chars[_cursorPos] != '\0' && _charPending) {
                _charPending = false;
                _cursorPos++;
                _lastInputKey = 0;
            }
            _lastInputTime = currentTimeMillis;
        }
    }

    // Multi-tap input: repeated presses of a key cycle through its letters.
    private static void typeCharacter(int maxLength, char[] chars) {
        _charPending = true;
        // A different key from the last one commits the current letter and starts the next slot
        // with the new key's first letter. In the last slot such a press changes no character.
        if ((_inputKeys & _lastInputKey) == 0 && _lastInputKey != 0) {
            if (_cursorPos < maxLength - 1) {
                _cursorPos++;
                chars[_cursorPos] = _keyLetters[_keyDigit];
                _lastInputKey = _inputKeys;
            }
        } else {
            // On a first press the slot is set one below the key's first letter, so the increment
            // yields that letter. If the slot already holds that letter, the press moves it on to
            // the second one.
            if (_lastInputKey == 0 && _keyLetters[_keyDigit] != chars[_cursorPos]) {
                chars[_cursorPos] = (char) (_keyLetters[_keyDigit] - 1);
            }
            chars[_cursorPos]++;
            // Letters cycle within [first letter of this key, first letter of the next key). Key
            // index 7 gives W, X, Y, Z, and the next step reaches the '[' marker and wraps back to
            // W.
            if (chars[_cursorPos] >= _keyLetters[_keyDigit + 1] || chars[_cursorPos] <= _keyLetters[_keyDigit] - 1) {
                chars[_cursorPos] = _keyLetters[_keyDigit];
            }
            _lastInputKey = _inputKeys;
        }
        _inputKeys = 0;
    }

    private static void vibrate() {
        try {
            // The phone vibrates only when save byte 2 is 1, and any error from the display is
            // ignored.
            if (_saveData[2] == 1) {
                _display.vibrate(1000);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void updateMusic() {
        // A stop request wins over a queued track, and stopMusic also drops any queued track.
        if (_stopRequest != -1) {
            _soundPlayer.stop();
            _stopRequest = -1;
            return;
        }
        if (_pendingMusic != -1) {
            _soundPlayer.play(_pendingMusic);
            _pendingMusic = -1;
        }
    }

    private static void setVolume(int volume) {
        if (_soundPlayer != null) {
            SoundPlayer.setVolume(volume);
        }
    }

    private static void playEffect(int effect) {
        if (_soundPlayer != null) {
            _soundPlayer.playEffect(effect);
        }
    }

    public static void playMusic(int track) {
        // In screen mode 16, tracks above 3 are ignored.
        if (_screenMode == 16 && track > 3) {
            return;
        }
        // This only queues the track, and only when music is on (save byte 1) and the track
        // differs from the current one; updateMusic makes the actual player call.
        if (_saveData[1] != 0 && track != _currentMusic) {
            _pendingMusic = track;
            return;
        }
    }

    private static void stopMusic() {
        _stopRequest = 0;
        _pendingMusic = -1;
    }

    private static void resetSaveData() {
        // Byte 64 survives the reset, and bytes 0..16 are never cleared here.
        byte kept = _saveData[64];
        for (int index = 17; index < _saveData.length; index++) {
            _saveData[index] = 0;
        }
        _saveData[64] = kept;
        _saveData[66] = 1;
        _saveData[74] = 52;
        byte[] teamData = readEntry(openResource("/Team.bin"), 0);
        int position = 2;
        // This reads seven signed shorts at offsets 4, 6, ... 16 of entry 0 into save bytes
        // 75..81.
        for (int index = 0; index < 7; index++) {
            byte[] data = _saveData;
            position += 2;
            data[75 + index] = (byte) readSignedShortBE(teamData, position);
        }
        // Team blocks are 13 bytes from save offset 82. The short before each team's values is
        // skipped, teams 0-2 read stats 0..7, team 3 reads 0..9, and byte 10 holds the team
        // number.
        int statPosition = 16;
        for (int team = 0; team < 4; team++) {
            statPosition += 2;
            for (int stat = 0; stat < 10; stat++) {
                if (team >= 3 || stat < 8) {
                    byte[] data = _saveData;
                    statPosition += 2;
                    data[82 + team * 13 + stat] = (byte) readSignedShortBE(teamData, statPosition);
                }
            }
            _saveData[82 + team * 13 + 10] = (byte) team;
        }
        _saveData[94] = 10;
        _playerNameChars = new char[6];
        _playerName = new String(_playerNameChars);
        _teamNameChars = new char[8];
        _teamNames[0] = new String(_teamNameChars);
        _teamNames[1] = new String(_teamNameChars);
        _teamNames[2] = new String(_teamNameChars);
        _teamNames[3] = new String(_teamNameChars);
        _teamIndex = 0;
    }

    // Adds points to one team (or all teams for -1), capped so points plus stats stay within 400.
    private static void addTeamPoints(int points, int team) {
        int first = team;
        int last;
        if (team == -1) {
            first = 0;
            last = _saveData[20] <= 8 ? 3 : 0;
        } else {
            // When save byte 20 is above 8, only team 0 can gain points; a call for any other team
            // runs the loop zero times.
            last = _saveData[20] <= 8 ? team : 0;
        }
        for (int current = first; current <= last; current++) {
            // 82 + (current + 1) * 13 - 2 is bytes 11-12 of the team's 13-byte block, the
            // big-endian free-point count.
            int total = readShortBE(_saveData, 82 + (current + 1) * 13 - 2) + points;
            int statSum = 0;
            for (int slot = 0; slot < 4; slot++) {
                statSum += _saveData[82 + current * 13 + _statSlots[current][slot]];
            }
            // With 50 points plus 30 added and the four stat slots summing to 330, the total of
            // 410 is cut to 70.
            if (total + statSum > 400) {
                total = 400 - statSum;
            }
            writeShortBE(_saveData, 82 + (current + 1) * 13 - 2, total);
        }
    }

    // With -1 copies all teams' stats out of the save data, otherwise writes teams 0..last back.
    private static void copyTeamStats(int last) {
        int end = last;
        if (last == -1) {
            // Mode -1 allocates new arrays. In both modes bytes 0..2 of each block are left alone.
            _teamStats = new byte[4][13];
            end = 3;
        }
        for (int team = 0; team <= end; team++) {
            for (int stat = 3; stat < 13; stat++) {
                if (last == -1) {
                    _teamStats[team][stat] = _saveData[82 + team * 13 + stat];
                } else {
                    _saveData[82 + team * 13 + stat] = _teamStats[team][stat];
                }
            }
        }
        _statIndex = 0;
    }

    // Spends the current team's free points on random stats below 100.
    private static void distributeTeamPoints() {
        // This reloads the current team's block from the save data, dropping any unsaved edits to
        // it.
        for (int stat = 3; stat < 13; stat++) {
            _teamStats[_teamIndex][stat] = _saveData[82 + _teamIndex * 13 + stat];
        }
        int points;
        if ((points = readShortBE(_teamStats[_teamIndex], 11)) > 0) {
            while (points > 0) {
                int start = MathUtil.random(0, 4);
                int full = 1;
                // The scan wraps round the four slots from a random start and gives one point to
                // the first slot below 100. When all four are at 100, the leftover points are
                // written back.
                for (int step = 0; step < 4; step++) {
                    int slot = (start + step) % 4;
                    if (_teamStats[_teamIndex][_statSlots[_teamIndex][slot]] < 100) {
                        _teamStats[_teamIndex][_statSlots[_teamIndex][slot]] = (byte) (_teamStats[_teamIndex][_statSlots[_teamIndex][slot]] + 1);
                        points--;
                        full = 0;
                        break;
                    }
                }
                if (full != 0) {
                    break;
                }
            }
            writeShortBE(_teamStats[_teamIndex], 11, points);
            _statsChanged = true;
            return;
        }
    }

    // Saves the data when save is true, otherwise loads it and rebuilds the names.
    private static void syncSaveData(boolean save) {
        try {
            _recordStore = RecordStore.openRecordStore("SFB", true);
            // The enumeration is not kept updated, so a record added below on first run stays
            // invisible to it. That run then neither saves nor reloads, and _saveData keeps the
            // defaults just written.
            _recordEnum = _recordStore.enumerateRecords(null, null, false);
            int unused = 0;
            if (!_recordEnum.hasNextElement()) {
                resetSaveData();
                // First-run defaults are set on top of the reset before the record is created.
                _saveData[6] = 1;
                _saveData[3] = -1;
                _saveData[0] = 0;
                _saveData[7] = 1;
                _saveData[1] = 1;
                _saveData[2] = 1;
                _recordStore.addRecord(_saveData, 0, _saveData.length);
            }
            if (save) {
                if (_recordEnum.hasNextElement()) {
                    int nextRecordId = _recordEnum.nextRecordId();
                    _recordStore.setRecord(nextRecordId, _saveData, 0, _saveData.length);
                }
            } else {
                if (_recordEnum.hasNextElement()) {
                    int nextRecordId = _recordEnum.nextRecordId();
                    _recordStore.getRecord(nextRecordId, _saveData, 0);
                }
                int playerLength = 0;
                // A name ends at its first zero byte or at its maximum length.
                for (int index = 0; index < 6 && _saveData[21 + index] != 0; index++) {
                    _playerNameChars[index] = (char) _saveData[21 + index];
                    playerLength++;
                }
                _playerName = new String(_playerNameChars, 0, playerLength);
                int length0 = 0;
                for (int index = 0; index < 8 && _saveData[28 + index] != 0; index++) {
                    _teamNameChars[index] = (char) _saveData[28 + index];
                    length0++;
                }
                _teamNames[0] = new String(_teamNameChars, 0, length0);
                int length1 = 0;
                for (int index = 0; index < 8 && _saveData[37 + index] != 0; index++) {
                    _teamNameChars[index] = (char) _saveData[37 + index];
                    length1++;
                }
                _teamNames[1] = new String(_teamNameChars, 0, length1);
                int length2 = 0;
                for (int index = 0; index < 8 && _saveData[46 + index] != 0; index++) {
                    _teamNameChars[index] = (char) _saveData[46 + index];
                    length2++;
                }
                _teamNames[2] = new String(_teamNameChars, 0, length2);
                int length3 = 0;
                for (int index = 0; index < 8 && _saveData[55 + index] != 0; index++) {
                    _teamNameChars[index] = (char) _saveData[55 + index];
                    length3++;
                }
                _teamNames[3] = new String(_teamNameChars, 0, length3);
            }
            _recordStore.closeRecordStore();
            _recordEnum.destroy();
            _recordStore = null;
            _recordEnum = null;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * True when exactly one of the two is true.
     */
    public static boolean xor(boolean first, boolean second) {
        if (!first && second || first & !second) {
            return true;
        }
        return false;
    }
}
