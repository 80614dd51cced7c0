/* Stand-in for the game engine's native library (libgame.so), which the engine build makes from
 * the game's C++ and Lua sources. It only lets System.loadLibrary("game") succeed. */
int game_stand_in(void)
{
    return 0;
}
