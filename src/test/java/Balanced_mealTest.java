/*
 * Starts one shared Balanced_meal sketch and then drives it by hand: each test resets the game,
 * sets the mouse and key fields that Processing would normally set, and calls draw() one frame at
 * a time, because the sketch's own loop is stopped. The helpers frame, click and drag build input
 * sequences on top of each other, and bicho places creatures directly into the sketch's entity
 * list. The tests cover menu buttons, sliders and sound gain, player and creature behaviour,
 * Draco, win and loss, keys, and closing the sketch.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Map;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

import org.junit.Before;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PImage;

public class Balanced_mealTest {

  /**
   * Static, so every test after the first reuses the sketch created in arrancar.
   */
  static Balanced_meal s;
  /**
   * Set to true only by the stop() override of the anonymous subclass, so a test can see that
   * closing reached stop().
   */
  static boolean parado;

  @Before
  public void arrancar() throws Exception {

    if (s==null) {
      s=new Balanced_meal() {public void stop() {parado=true;super.stop();}};
      PApplet.runSketch(new String[] {"Balanced_meal"}, s);
      // Waits until three frames have been drawn, so setup has finished before noLoop hands frame
      // control to the tests; the sleep lets the animation thread settle.
      while (s.frameCount<3) {Thread.sleep(10);}
      s.noLoop();
      Thread.sleep(200);
    }
    // A fixed seed makes random placements repeat from test to test, and the game is reset to the
    // menu before each test.
    s.randomSeed(1);
    s.estado="menu";
    s.reiniciar();
    s.input.act();
  }

  /**
   * pmouseX is copied before mouseX changes, so the sketch sees the last position as previous.
   * frameCount is raised by hand because draw() is called directly.
   */
  void frame(int x, int y) {

    s.pmouseX=s.mouseX;
    s.mouseX=x;
    s.mouseY=y;
    s.frameCount++;
    s.draw();
  }

  /**
   * The press falls between two frames and the release comes after the second, so at least one
   * drawn frame sees the button held.
   */
  void click(int x, int y) {

    frame(x, y);
    s.mousePressed();
    frame(x, y);
    s.mouseReleased();
  }

  /**
   * The press is seen at x, the next frame moves to hastaX while the button is held, and a final
   * frame runs after the release.
   */
  void drag(int x, int y, int hastaX) {

    frame(x, y);
    s.mousePressed();
    frame(x, y);
    frame(hastaX, y);
    s.mouseReleased();
    frame(hastaX, y);
  }

  Balanced_meal.Bicho bicho(float x, float y, float tam) {

    // Bicho is an inner class, so it is built on s; adding it to entidades lets draw() update it.
    Balanced_meal.Bicho b=s.new Bicho(x, y, tam);
    s.entidades.add(b);
    return b;
  }

  @Test
  public void startShowsMenuLoadsAllAndClosingStopsSounds() throws Exception {

    assertEquals("Balanced meal", s.frame.getTitle());
    assertEquals(800, s.width);
    assertEquals(600, s.height);
    for (PImage[] imgs : new PImage[][] {s.img_jugador, s.img_placas, s.img_draco, s.img_comida,
        {s.img_fondo, s.img_slider, s.img_pointslider, s.img_cursor}}) {
      for (PImage img : imgs) {assertTrue(img.width>0);}
    }
    assertTrue(s.sonido.s_musica.isLooping());
    // Minim reports a looping player as paused for a moment while it rewinds
    boolean suena=false;
    for (int i=0; i<100 && !suena; i++) {suena=s.sonido.s_musica.isPlaying(); Thread.sleep(5);}
    assertTrue(suena);
    assertEquals("menu", s.estado);

    // Reads the JVM's registered shutdown hooks by reflection and runs only those from the sketch,
    // to close it without exiting the JVM.
    Field f=Class.forName("java.lang.ApplicationShutdownHooks").getDeclaredField("hooks");
    f.setAccessible(true);
    for (Thread hook : ((Map<Thread, Thread>) f.get(null)).keySet()) {
      if (hook.getClass().getName().startsWith("Balanced_meal")) {hook.run();}
    }
    assertTrue(parado);
    // Starts at 1 so the loop runs; it polls up to 100 times, 20 ms apart, until no mixer has an
    // open source line.
    int abiertas=1;
    for (int i=0; i<100 && abiertas>0; i++) {
      Thread.sleep(20);
      abiertas=0;
      for (Mixer.Info m : AudioSystem.getMixerInfo()) {abiertas+=AudioSystem.getMixer(m).getSourceLines().length;}
    }
    assertEquals(0, abiertas);
    // Gives later tests a new Sonido after the old one was shut down.
    s.sonido=s.new Sonido();
  }

  @Test
  public void nuevoJuegoStartsARound() {

    click(400, 245);
    assertEquals("jugar", s.estado);
  }

  @Test
  public void opcionesAndBack() {

    click(400, 360);
    assertEquals("opciones", s.estado);
    click(95, 500);
    assertEquals("menu", s.estado);
  }

  @Test
  public void slidersSetTheGain() {

    s.estado="opciones";
    float antes=s.vfx.val;
    drag(450, 258, 400);
    // Dragging 50 px left lowers val by 50/(w-12); gain is (val-1)*48 dB, so val 1 gives 0 dB and
    // val 0.5 gives -24 dB.
    assertEquals(antes-50/(s.vfx.w-12), s.vfx.val, 0.001f);
    assertEquals((s.vfx.val-1)*48, s.sonido.s_absorcion.getGain(), 0.1f);

    antes=s.musica.val;
    drag(450, 354, 420);
    assertEquals(antes-30/(s.musica.w-12), s.musica.val, 0.001f);
    assertEquals((s.musica.val-1)*48, s.sonido.s_musica.getGain(), 0.1f);
  }

  @Test
  public void playerFollowsShrinksAbsorbsAndBodiesWrap() {

    s.estado="jugar";
    s.entidades.clear();
    Balanced_meal.Bicho lejos=bicho(-60, 100, 40);
    frame(500, 300);
    assertEquals(49.95f, s.jugador.tam, 0.001f);
    assertEquals(408, s.jugador.x, 0.001f);
    // A Bicho at x=-60 is expected to end up past the right edge after one frame, so bodies wrap.
    assertTrue(lejos.x>s.width);

    Balanced_meal.Bicho b=bicho(s.jugador.x, s.jugador.y, 40);
    frame(500, 300);
    assertTrue(s.jugador.absorve);
    assertTrue(s.jugador.tam>49.95f*0.999f);
    assertTrue(b.tam<40);
    assertTrue(s.score.energia>0);
  }

  @Test
  public void dracoEntersEvery1800FramesAndDrains() {

    s.estado="jugar";
    s.entidades.clear();
    Balanced_meal.Bicho b=bicho(100, 100, 40);
    // frame() adds 1 to frameCount, so on the next frame frameCount - itiempo equals exactly 1800.
    s.score.itiempo=s.frameCount+1-1800;
    frame(400, 300);
    Balanced_meal.Entidad d=s.entidades.get(s.entidades.size()-1);
    assertTrue(d instanceof Balanced_meal.Draco);
    float x=d.x, y=d.y;
    frame(400, 300);
    assertEquals(PApplet.atan2(b.y-y, b.x-x), d.ang, 0.11f);

    d.x=b.x;
    d.y=b.y;
    float antes=b.tam;
    d.act();
    assertTrue(b.tam<antes);
    d.x=s.jugador.x;
    d.y=s.jugador.y;
    antes=s.jugador.tam;
    d.act();
    assertTrue(s.jugador.tam<antes);
  }

  @Test
  public void dracoHeadsForThePlayerWithNoBichoLeft() {

    s.entidades.clear();
    Balanced_meal.Draco d=s.new Draco(100, 100);
    s.entidades.add(d);
    d.act();
    assertEquals(PApplet.atan2(s.jugador.y-100, s.jugador.x-100), d.ang, 0.11f);
  }

  @Test
  public void winShowsP4AndClickStartsANewRound() {

    s.estado="jugar";
    // An energy of 800 is expected to end the round as a win on the next frame.
    s.score.energia=800;
    frame(400, 300);
    assertEquals("ganaste", s.estado);
    Balanced_meal.Score viejo=s.score;
    click(10, 10);
    assertEquals("menu", s.estado);
    assertNotSame(viejo, s.score);
  }

  @Test
  public void loseAtSize20AndClickStartsANewRound() {

    s.estado="jugar";
    // Just above 20, so the shrink in one frame takes the player to a loss.
    s.jugador.tam=20.01f;
    frame(400, 300);
    assertEquals("perdiste", s.estado);
    Balanced_meal.Jugador viejo=s.jugador;
    click(10, 10);
    assertEquals("menu", s.estado);
    assertNotSame(viejo, s.jugador);
  }

  @Test
  public void clickLastsOneFrameAndKeysAreRecorded() {

    // After a click, a plain frame over the new-game button must not start a round.
    click(10, 10);
    frame(400, 245);
    assertEquals("menu", s.estado);

    s.key='W';
    s.keyPressed();
    assertTrue(s.input.ARRIBA.press);
    s.keyReleased();
    assertFalse(s.input.ARRIBA.press);
    s.key=PApplet.CODED;
    // keyCode 37 is the left arrow.
    s.keyCode=37;
    s.keyPressed();
    assertTrue(s.input.IZQUIERDA.press);
    s.keyReleased();
  }

  @Test
  public void buttonsAreTopLeftAnchored() {

    // The button is expected to span x 258 to 545 and y 208 to 281, edges included: (546,245) and
    // (400,282) miss it, while (545,281) and (258,208) hit it.
    click(546, 245);
    click(400, 282);
    assertEquals("menu", s.estado);
    click(545, 281);
    assertEquals("jugar", s.estado);
    s.estado="menu";
    click(258, 208);
    assertEquals("jugar", s.estado);
  }

  @Test
  public void slidersAreCentredAndTheKnobIsClamped() {

    s.estado="opciones";
    float antes=s.vfx.val;
    // A press at x=349 misses the knob, so val must not move.
    drag(349, 258, 300);
    assertEquals(antes, s.vfx.val, 0);

    // The press at (350,248) grabs the knob; dragging to 0 and to 799 must clamp val to 0 and 1.
    s.mousePressed();
    frame(350, 248);
    frame(0, 248);
    assertEquals(0, s.vfx.val, 0);
    frame(799, 248);
    s.mouseReleased();
    frame(799, 248);
    assertEquals(1, s.vfx.val, 0);
  }

  @Test
  public void bichoSplitsAboveTmaxAndVanishesBelowTmin() {

    s.estado="jugar";
    s.entidades.clear();
    Balanced_meal.Bicho grande=bicho(100, 100, 91);
    // Acts up to 2000 times until a split happens; a Bicho of size 91 is expected to split into
    // one of size 90 and a new one of size 15.
    for (int i=0; i<2000 && s.entidades.size()==1; i++) {grande.act();}
    assertEquals(2, s.entidades.size());
    assertEquals(90, grande.tam, 0.001f);
    assertEquals(15, s.entidades.get(1).tam, 0.001f);

    s.entidades.clear();
    bicho(100, 100, 14);
    bicho(200, 100, 14);
    Balanced_meal.Bicho queda=bicho(300, 100, 40);
    // Both size-14 Bichos are expected to vanish in a single frame, leaving only the size-40 one.
    frame(600, 500);
    assertEquals(1, s.entidades.size());
    assertSame(queda, s.entidades.get(0));
  }

  @Test
  public void bichoFrameIndexStaysWithinTheImages() {

    // Sizes 90 and 5 are at the extremes; the test passes if dibujar throws nothing.
    s.new Bicho(100, 100, 90).dibujar();
    s.new Bicho(100, 100, 5).dibujar();
  }
}
