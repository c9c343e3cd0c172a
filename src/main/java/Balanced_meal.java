/*
 * A Processing sketch for a game in which a mouse-steered blob grows by draining food blobs, with
 * a menu, an options screen holding two volume sliders, and win and lose screens. setup loads
 * images and sounds and builds the widgets, then draw runs every frame: it applies slider volumes,
 * paints the tinted particle background, and branches on the state string. During play each entity
 * and the player act and draw themselves, and Score turns drained energy into progress; progress
 * of 1 wins, and the player shrinking to its minimum loses. The inner classes share the sketch's
 * entity list, player, score and input, and Input.act runs last each frame so its one-frame click
 * flags reach every screen first.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.AudioSample;
import ddf.minim.Minim;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PImage;

public class Balanced_meal extends PApplet {

  Minim minim;
  ArrayList<Entidad> entidades;
  ArrayList<Particula> particulas;
  Boton nuevoJuego;
  Boton opciones;
  Boton atras;
  Input input;
  Jugador jugador;
  Score score;
  Slider musica;
  Slider vfx;
  /**
   * Drives draw: "menu", "opciones", "jugar", "ganaste" or "perdiste"; any other value draws only
   * the background and cursor.
   */
  String estado="menu";
  Sonido sonido;
  PImage img_fondo, img_slider, img_pointslider, img_cursor;
  PImage[] img_jugador, img_placas, img_draco, img_comida;

  public void setup() {

    size(800, 600);
    // Hue, saturation and brightness each run 0..255, which Bicho.dibujar and the background tint
    // rely on.
    colorMode(HSB, 256);
    // The system cursor is hidden; draw paints img_cursor instead on every screen except play,
    // where the player sprite follows the mouse.
    noCursor();
    smooth();
    noStroke();
    frame.setTitle("Balanced meal");

    input = new Input();

    img_fondo=loadImage("img/fondo.png");
    img_pointslider=loadImage("img/pointslider.png");
    img_slider=loadImage("img/slider.png");
    img_cursor=loadImage("img/cursor.png");
    img_jugador=new PImage[15];
    // Frames 0..11 are the player's idle loop and 12..14 the absorbing overlay.
    for (int i=0; i<img_jugador.length; i++) {img_jugador[i]=loadImage("img/l_"+(i+1)+".png");}
    img_placas=new PImage[4];
    for (int i=0; i<img_placas.length; i++) {img_placas[i]=loadImage("img/P_"+(i+1)+".png");}
    img_draco=new PImage[4];
    for (int i=0; i<img_draco.length; i++) {img_draco[i]=loadImage("img/D_"+(i+1)+".png");}
    img_comida=new PImage[17];
    for (int i=0; i<img_comida.length; i++) {img_comida[i]=loadImage("img/C_"+(i+1)+".png");}

    nuevoJuego=new Boton(258, 208, 288, 74);
    opciones=new Boton(292, 330, 212, 64);
    atras=new Boton(66, 472, 60, 60);
    // Sonido.act reads both sliders' val each frame, so they must exist before draw runs.
    vfx=new Slider(450, 258);
    musica=new Slider(450, 354);

    minim=new Minim(this);
    // Sonido loads through minim, so minim must be created first.
    sonido=new Sonido();
    // Processing 2 exits on closing the window without calling stop(), so a shutdown hook calls it.
    Runtime.getRuntime().addShutdownHook(new Thread() {public void run() {Balanced_meal.this.stop();}});

    // Builds the score, entity list and player that draw and dibujarFondo read, so it must run
    // before the first frame.
    reiniciar();
  }

  public void draw() {

    sonido.act();
    dibujarFondo();

    if (estado.equals("menu")) {

      image(img_placas[0], 0, 0);

      nuevoJuego.act();
      opciones.act();

      // The flag is cleared on leaving so the button does not fire again when this screen returns.
      if (nuevoJuego.click) {estado="jugar";nuevoJuego.click=false;}
      if (opciones.click) {estado="opciones";opciones.click=false;}
    }

    else if (estado.equals("opciones")) {

      image(img_placas[1], 0, 0);

      atras.act();
      musica.act();
      vfx.act();

      if (atras.click) {estado="menu";atras.click=false;}
    }

    else if (estado.equals("jugar")) {

      // Iterating by index and stepping back with i-- after a removal keeps the next element from
      // being skipped. It also lets a Bicho split off during this pass be updated in the same frame.
      for (int i=0; i<entidades.size(); i++) {
        Entidad entidad=entidades.get(i);
        entidad.act();
        if (entidad.eliminar) {entidades.remove(i--);}
      }

      jugador.act();

      score.act();

      // Both checks can pass in one frame; the win check runs second, so winning takes precedence.
      if (jugador.eliminar) {estado="perdiste";}
      if (score.avance>=1) {estado="ganaste";}

    } // jugar

    else if (estado.equals("ganaste")) {

      image(img_placas[3], 0, 0);

      // input.click is true only in the frame of a mouse press, so one press returns to the menu
      // and starts a fresh round.
      if (input.click) {estado="menu";reiniciar();}
    }

    else if (estado.equals("perdiste")) {

      image(img_placas[2], 0, 0);

      if (input.click) {estado="menu";reiniciar();}
    }

    if (!estado.equals("jugar")) {
      image(img_cursor, mouseX-1, mouseY-1);
    }

    // Clears the one-frame mouse flags after every screen has read them; running it earlier would
    // drop every click.
    input.act();
  }

  public void stop() {sonido.close();}

  public void mousePressed() {input.mpress();}
  public void mouseReleased() {input.mreleased();}
  public void keyPressed() {input.event(true);}
  public void keyReleased() {input.event(false);}

  public void reiniciar() {

    score=new Score();

    entidades=new ArrayList<Entidad>();
    particulas=new ArrayList<Particula>();

    // Fifty background lights and six food blobs of size 40 at random spots; the player starts
    // centred.
    for (int i=0; i<50; i++) {particulas.add(new Luces(random(width),random(height)));}
    for (int i=0; i<6; i++) {entidades.add(new Bicho(random(width), random(height), 40));}

    jugador=new Jugador(width/2,height/2);
  }

  public void dibujarFondo() {

    image(img_fondo, 0, 0);

    int c=0,r=0,g=0,b=0;

    for (int i=0; i<entidades.size(); i++) {
      if (entidades.get(i) instanceof Bicho) {
        int col=entidades.get(i).col;
        c++;
        // red() returns a float and += into an int truncates it, so channel sums are whole
        // numbers.
        r+=red(col);
        g+=green(col);
        b+=blue(col);
      }
    }

    int col;

    // average colour is built in RGB, the rest of the sketch runs in HSB
    colorMode(RGB, 256);
    // Integer average per channel; alpha grows from 20 at no progress to 100 at avance 1.
    if (c>0) {col=color(r/c,g/c,b/c,20+score.avance*80);}
    else {col=color(0,20);}
    colorMode(HSB, 256);

    noStroke();

    for (int i=0; i<particulas.size(); i++) {
      Particula particula=particulas.get(i);
      particula.act();
      if (particula.eliminar) {particulas.remove(i--);}
    }

    // Progress pushes the tint brighter and more saturated: at avance 0.5, +70 saturation, +100
    // brightness, alpha 60.
    fill(color(hue(col),saturation(col)+score.avance*140,brightness(col)+score.avance*200,20+score.avance*80));
    rect(0, 0, width, height);
  }

  /**
   * Base of everything in entidades: act moves, draws and may set eliminar, and tam is the size
   * other blobs drain.
   */
  class Entidad {

    boolean eliminar;
    int col,tmin,tmax;
    float x,y,tam,ang;

    public void act() {}
    public void dibujar() {}
  }

  /**
   * Food blob that wanders, grows slowly, and above tmax sometimes buds a new blob of size tmin.
   */
  class Bicho extends Entidad {

    Bicho(float x, float y, float tam) {

      this.x=x;
      this.y=y;
      this.tam=tam;
      this.tmin=15;
      this.tmax=90;
      ang=random(TWO_PI);
      col=color(random(256), random(256), random(256));
    }

    public void act() {

      ang+=random(-0.1f,0.1f);
      x+=cos(ang);
      y+=sin(ang);

      if (tam<tmin) {eliminar=true;}
      // Above 90, each frame has about a 1 in 60 chance to bud, costing the parent one unit of
      // size.
      if (tam>tmax) {if (random(60)<=1) {this.tam-=1;entidades.add(new Bicho(this.x,this.y,this.tmin));}}
      else {this.tam+=0.015f;}

      // Wrap-around: an entity that leaves by more than its size reappears past the opposite edge,
      // e.g. x=-41 with tam 40 becomes 839.
      if (x<-tam) {x+=width+tam*2;}
      if (x>=width+tam) {x=-tam;}
      if (y<-tam) {y+=height+tam*2;}
      if (y>=height+tam) {y=-tam;}

      dibujar();
    }

    public void dibujar() {

      // Hue follows size: tam 15 maps to 60, giving h=(512-60)%256=196; tam 90 maps to 256, giving
      // 0.
      float h=(512-map(tam,tmin,tmax,60,256))%256;
      col=color(h,200,200);
      // Size 15..90 maps to 0..17 and is clamped to 16; e.g. tam 40 gives 25/75*17=5.67, truncated
      // to frame 5.
      int i=PApplet.parseInt(map(tam,tmin,tmax,0,17));
      if (i<0) {i=0;}
      if (i>16) {i=16;}
      float d;
      d=tam*1;
      image(img_comida[i],x-d/2,y-d/2,d,d);
    }
  }

  /**
   * Predator that heads for the nearest Bicho, or the player when none is left, drains every
   * entity it overlaps, and drains the player without gaining from it.
   */
  class Draco extends Entidad {

    int tiempo;

    Draco(float x, float y) {

      this.x=x;
      this.y=y;
      this.tmin=15;
      this.tmax=60;
      tiempo=0;
      tam=tmax;
      ang=random(TWO_PI);
      col=color(0);
      sonido.s_draco.trigger();
    }

    public void act() {

      tiempo++;
      if (tiempo%108==0){sonido.s_draco.trigger();}

      // -1 marks that no Bicho has been measured yet.
      float dmin=-1;
      Bicho bicho=null;

      for (int i=0; i<entidades.size(); i++) {
        Entidad entidad=entidades.get(i);
        if (entidad instanceof Bicho) {
          float dist=dist(this.x,this.y,entidad.x,entidad.y);
          if (dmin==-1 || dmin>dist) {dmin=dist;bicho=(Bicho)entidad;}
        }
      }

      if (bicho==null) {
        ang=atan2(jugador.y-this.y,jugador.x-this.x);
      }
      else{
        ang=atan2(bicho.y-this.y,bicho.x-this.x);
      }
      ang+=random(-0.1f,0.1f);
      x+=cos(ang);
      y+=sin(ang);

      for (int i=0; i<entidades.size(); i++) {
        Entidad e=entidades.get(i);
        float dist=dist(this.x,this.y,e.x,e.y);
        if (e!=this) {
          // Overlap means centres closer than 60% of the summed sizes; the victim loses tam/10000
          // of its size per frame, so a 60 Draco over a 40 Bicho takes 0.24.
          if (dist<(this.tam+e.tam)*0.60f) {
            float f=this.tam/10000;
            this.tam+=e.tam*f;
            e.tam-=e.tam*f;
          }
        }
      }

      if (dist(x,y,jugador.x,jugador.y)<(tam+jugador.tam)*0.60f) {
        float f=this.tam/10000;
        jugador.tam-=jugador.tam*f;
      }

      if (tam<tmin) {eliminar=true;}
      // Regrows 0.01 per frame up to its cap of 60; it is removed only after shrinking below 15.
      if (tam<tmax) {tam+=0.01f;}
      if (tam>tmax) {tam=tmax;}

      if (x<-tam) {x+=width+tam*2;}
      if (x>=width+tam) {x=-tam;}
      if (y<-tam) {y+=height+tam*2;}
      if (y>=height+tam) {y=-tam;}

      dibujar();
    }

    public void dibujar() {

      float d=tam*1.9f;
      image(img_draco[(frameCount/10)%4],x-d/2,y-d/2,d,d);
    }
  }

  /**
   * Adds a Bicho of size 1 at its position every 81 to 119 frames, the first after 60.
   */
  class Generador {

    int time;
    float x,y;

    Generador(float x, float y) {

      this.x=x;
      this.y=y;
      time=60;
    }

    public void act() {

      time--;
      if (time<=0) {time=100+PApplet.parseInt(random(-20,20));entidades.add(new Bicho(x,y,1));}
    }
  }

  /**
   * Rectangle with top-left x,y; click latches true on a press over it and stays until the caller
   * clears it.
   */
  class Boton {

    boolean sobre,click;
    float x,y,w,h;

    Boton(float x, float y, float w, float h) {

      this.x=x;
      this.y=y;
      this.w=w;
      this.h=h;
    }

    public void act() {

      sobre=false;
      if (mouseX>=x && mouseX<x+w && mouseY>=y && mouseY<y+h) {

        click=false;
        sobre=true;
        if (input.click) {click=true;}
      }
    }
  }

  /**
   * Horizontal slider centred at x,y, sized by img_slider; pos is the knob offset clamped to
   * 2..w-10 and val maps it to 0..1.
   */
  class Slider {

    boolean sobre,mover;
    float x,y,w,h,pos,val;

    Slider(float x, float y) {

      this.x=x;
      this.y=y;
      w=img_slider.width;
      h=img_slider.height;
      // With w=200, pos starts at 152 and val at 150/188, about 0.80.
      pos=(w-10)*0.80f;
      val=map(pos,2,w-10,0,1);
      mover=false;
    }

    public void act() {

      sobre=false;
      if (mouseX>=x-w/2 && mouseX<x+w/2 && mouseY>=y-h/2 && mouseY<y+h/2) {

        sobre=true;
        // A drag starts only with a press inside, then follows mouse movement even outside until
        // release.
        if (input.click) {mover=true;}
      }

      if (input.released) {mover=false;}
      if (mover) {pos+=(mouseX-pmouseX);}

      if (pos<2) {pos=2;}
      if (pos>w-10) {pos=w-10;}

      val=map(pos,2,w-10,0,1);

      dibujar();
    }

    public void dibujar() {

      image(img_slider, x-w/2, y-h/2);
      image(img_pointslider, x-w/2+pos-img_pointslider.width/2, y-h/2-img_pointslider.height/2+10);
    }
  }

  /**
   * One direction key: press is the held state, click is true only until the next act after a
   * fresh press, and clickCount counts frames held.
   */
  class Key {

    boolean press;
    boolean click;
    int clickCount;

    public void act() {

      // Key-up events may not arrive without focus, so the key is released to avoid sticking down.
      if (!focused) {
        release();
      }

      click=false;
      if (press) {clickCount++;}
    }

    public void press() {

      // Auto-repeated key presses while held leave click and clickCount untouched.
      if (press==false) {
        click=true;
        press=true;
        clickCount=0;
      }
    }

    public void release() {

      press=false;
    }

    public void event(boolean status) {

      if (status){press();}
      else{release();}
    }
  }

  class Input {

    boolean click,press,released;
    int pressCount;
    Key ARRIBA,ABAJO,IZQUIERDA,DERECHA;

    Input() {

      press=false;
      released=false;
      click=false;
      pressCount=0;
      ARRIBA=new Key();
      ABAJO=new Key();
      IZQUIERDA=new Key();
      DERECHA=new Key();
    }

    public void act() {

      if (press) {pressCount++;}
      released=false;
      click=false;
      ARRIBA.act();
      ABAJO.act();
      IZQUIERDA.act();
      DERECHA.act();
    }

    public void mpress() {

      click=true;
      press=true;
    }

    public void mreleased() {

      released=true;
      press=false;
    }

    public void event(boolean status){

      // Key codes 37 to 40 are the AWT arrow keys left, up, right and down.
      if (key=='w'||key=='W'||keyCode==38){ARRIBA.event(status);}
      if (key=='s'||key=='S'||keyCode==40){ABAJO.event(status);}
      if (key=='a'||key=='A'||keyCode==37){IZQUIERDA.event(status);}
      if (key=='d'||key=='D'||keyCode==39){DERECHA.event(status);}
    }
  }

  /**
   * Player blob that eases toward the mouse, shrinks every frame and grows by draining overlapping
   * entities; what it drains feeds score.energia.
   */
  class Jugador {

    boolean eliminar,absorve,ruido;
    int tmin,tmax;
    float x,y,vel,velx,vely,tam;

    Jugador(float x, float y) {

      this.x=x;
      this.y=y;
      tmin=20;
      tam=50;
      vel=0.1f;
      velx=0;
      vely=0;
      absorve=false;
    }

    public void act() {

      // Without feeding, shrinking 0.1% a frame takes about 916 frames to go from 50 to the
      // minimum of 20.
      if (entidades.size()>0) {tam*=0.999f;}
      else {tam*=0.98f;}

      if (tam<=tmin) {eliminar=true;}

      if (eliminar) {sonido.s_muerte.trigger();}

      float ang=atan2(mouseY-this.y,mouseX-this.x);
      // Covers 8% of the remaining distance each frame, capped at 30 pixels; this local shadows
      // the field vel.
      float vel=dist(this.x,this.y,mouseX,mouseY)*0.08f;

      if (vel>30){vel=30;}

      this.x+=cos(ang)*vel;
      this.y+=sin(ang)*vel;

      if (x<-tam) {x+=width+tam*2;}
      if (x>=width+tam) {x=-tam;}
      if (y<-tam) {y+=height+tam*2;}
      if (y>=height+tam) {y=-tam;}

      absorve=false;

      for (int i=0; i<entidades.size(); i++) {
        Entidad e=entidades.get(i);
        float dist=dist(this.x,this.y,e.x,e.y);
        if (dist<(this.tam+e.tam)*0.60f) {
          absorve=true;
          if (frameCount%40==0) {sonido.s_absorcion.trigger();}
          float f=this.tam/10000;
          this.tam+=e.tam*f;
          e.tam-=e.tam*f;
          // Credited from the already reduced size: at tam 50 over a 40 blob, f=0.005, the player
          // gains 0.2, the blob drops to 39.8, and energia gains 0.199.
          score.energia+=e.tam*f;
        }
      }

      dibujar();
    }

    public void dibujar() {

      float d=tam*1.9f;
      // The absorbing frames 12..14 are drawn beneath the idle frame, both stepping every 5
      // frames.
      if (absorve) {image(img_jugador[(frameCount/5)%3+12],x-d/2,y-d/2,d,d);}
      image(img_jugador[(frameCount/5)%12],x-d/2,y-d/2,d,d);
    }
  }

  class Particula {

    boolean eliminar;
    int col,tmin,tmax;
    float x,y,tam,ang,vel;

    public void act() {}
    public void dibujar() {}
  }

  class Luces extends Particula {

    int periodo;
    float osc;

    Luces(float x, float y) {

      this.x=x;
      this.y=y;
      tam=random(1,8);
      ang=random(TWO_PI);
      vel=random(0.001f, 0.12f);
      periodo=PApplet.parseInt(random(60, 180));
      eliminar=false;
    }

    public void act() {

      // The sine argument spans -2π..2π over each period, so the dot pulses twice per period by up
      // to half a pixel.
      osc=sin(((abs(frameCount%periodo)*1.0f/periodo)-0.5f)*2*TWO_PI);

      ang+=random(-0.1f, 0.1f);
      x+=cos(ang)*vel;
      y+=sin(ang)*vel;

      if (x<-tam) {x+=width+tam*2;}
      if (x>=width+tam) {x=-tam;}
      if (y<-tam) {y+=height+tam*2;}
      if (y>=height+tam) {y=-tam;}

      dibujar();
    }

    public void dibujar() {

      noStroke();
      fill(0,0,255,30+score.avance*140);
      float e=score.avance*2;
      ellipse(x, y, tam+osc/2+e, tam+osc/2+e);
    }
  }

  /**
   * Progress avance is energia over 800; every 1800 frames since reset a Draco is placed 1000
   * pixels from the centre, outside the window, and its wrap-around brings it in at an edge.
   */
  class Score {

    int tiempo,itiempo,maxEnergia=800;
    float energia,avance;

    Score() {
      reset();
    }

    public void reset() {

      energia=0;
      itiempo=frameCount;
    }

    public void act() {

      avance=energia/maxEnergia;
      tiempo=frameCount-itiempo;

      if (tiempo>0 && tiempo%1800==0) {
        float ang=random(TWO_PI);
        entidades.add(new Draco(width/2+cos(ang)*1000, height/2+sin(ang)*1000));
      }
    }

    public float getSegundo() {

      // Assumes 60 frames per second.
      return tiempo/60.0f;
    }
  }

  /**
   * Gain runs from -48 dB at slider val 0 to 0 dB at val 1; the starting val of about 0.8 gives
   * roughly -9.6 dB.
   */
  class Sonido {

    AudioPlayer s_musica;
    AudioSample s_absorcion,s_draco,s_muerte;

    Sonido() {

      s_musica=minim.loadFile("Sonido/musica.mp3");
      s_absorcion=minim.loadSample("Sonido/absorcion.wav");
      s_draco=minim.loadSample("Sonido/draco.wav");
      s_muerte=minim.loadSample("Sonido/muerte.wav");

      s_musica.loop();
    }

    public void act() {

      s_musica.setGain((musica.val-1)*48);
      s_absorcion.setGain((vfx.val-1)*48);
      s_draco.setGain((vfx.val-1)*48);
      s_muerte.setGain((vfx.val-1)*48);
    }

    public void close() {

      s_musica.close();
      s_absorcion.close();
      minim.stop();
    }
  }

  static public void main(String argumentos[]) {

    String[] procesamiento={"Balanced_meal"};
    // The sketch name goes last, after any extra arguments, as PApplet.main expects.
    if (argumentos!=null){PApplet.main(PApplet.concat(argumentos,procesamiento));}
    else {PApplet.main(procesamiento);}
  }
}
