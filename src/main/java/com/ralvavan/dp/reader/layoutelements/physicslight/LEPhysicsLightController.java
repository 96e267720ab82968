package com.ralvavan.dp.reader.layoutelements.physicslight;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEPhysicsLightDescription;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsBody;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsCollisionAction;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsShape;
import com.ralvavan.utils.SafeHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;

/**
 * LEPhysicsLightController is a class which handle the interaction with the jbox2d library
 */

public class LEPhysicsLightController
{
    private boolean _paused;

    /**
     * Handler
     */
    private final Handler _handler;
    /**
     * Timer
     */
    private Timer _timer;

    /**
     * TickPeriod for JBOX and animations
     */
    private long _tickPeriod;

    /**
     * Layout Factory reader
     */
    private HashMap<String, LayoutElement<?>> _layoutElements;

    /**
     * PhysicsLight model
     */
    private LEPhysicsLightDescription _model;

    /**
     * Layout populated
     */
    private LEPhysicsLight _mainLayout;

    /**
     * Accelerometer gravity
     */
    private PointF _gravity;

    /*
     * Static conversion values
     */
    public static final float PTM_RATIO = 50f;
    /**
     * Reciprocal of PTM_RATIO: pixels times 0.02 give metres, so a 100 px wide view becomes a body
     * 2 m wide.
     */
    public static final float MTP_RATIO = 0.02f;

    private boolean _isDestroyed;

    /**
     * Jbox2D world
     */
    private World _world;

    /**
     * Scale of the page
     */
    private Double _scale;

    /**
     * True if the user stop his action
     */
    private boolean _gestureIsFinish;

    /**
     * Select body
     */
    private PhysicsBody _bodySelected;

    private LEPhysicsLightListener _contactListener;

    /**
     * True if the page is loaded
     */
    private boolean _isStarted = false;

    private Animation _outScaleAnimation, _inScaleAnimation;

    private boolean _stopAnimCursor = false;

    public LEPhysicsLightController(LEPhysicsLightDescription model, HashMap<String, LayoutElement<?>> hashMap,
            LEPhysicsLight mainLayout)
    {
        // Starts paused. The timer exists but has no task until setPaused(false).
        _paused = true;
        _handler = SafeHandler.getInstance().createHandler();
        _isStarted = false;
        _stopAnimCursor = false;
        _mainLayout = mainLayout;
        _layoutElements = hashMap;
        _model = model;
        createBounceAnimation();
        _gravity = new PointF();
        // Starts as destroyed so that destroyWorld before createWorld does not touch a missing
        // world.
        _isDestroyed = true;
        _timer = new Timer();
        _scale = 1.0;
        _gestureIsFinish = false;
        _contactListener = new LEPhysicsLightListener(_model.getCollisionList());
        if (_model.isDragNDrop() != true)

        {
            // The tick period pairs with the step size in tick(): 1/130 s for normal pages and
            // 1/30 s, about 33 ms, for drag'n'drop.
            _tickPeriod = 6;
        }
        else
        {
            _tickPeriod = 33;
        }

    }

    /**
     * Only built when the bounce size differs from 1. "In" grows from 1 to that size and "out"
     * returns to 1, both around the view centre. Without them the cursor animation never starts.
     */
    private void createBounceAnimation()
    {
        if (_model.getStartBounceSize() != 1.0)
        {
            _outScaleAnimation = new ScaleAnimation(_model.getStartBounceSize(), 1, _model.getStartBounceSize(), 1,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            _inScaleAnimation = new ScaleAnimation(1, _model.getStartBounceSize(), 1, _model.getStartBounceSize(),
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }
    }

    /**
     * Set the gravity on x and y axes
     * 
     * @param gravity
     */
    public void setGravityAcc(PointF gravity)
    {
        _gravity = gravity;
    }

    /**
     * Set the scale of the page
     * 
     * @param scale
     */
    public void setScale(double scale)
    {
        _scale = scale;
    }

    /**
     * Set variable for drag'n'drop use. When its true, you can start the drop action
     * 
     * @param stop
     */
    public void setGestureIsFinish(boolean stop)
    {
        _gestureIsFinish = stop;
        // Mirrors the flag into the contact listener, which gates TouchUpInside actions.
        if (stop)
        {
            _contactListener.setTouchUpInside(true);
        }
        else
        {
            _contactListener.setTouchUpInside(false);
        }
    }

    /**
     * Create the world, and fill it with frame and body shapes
     */
    public void createWorld()
    {
        _isDestroyed = false;
        // Negated because the world's y axis points up, so a positive model gravity pulls bodies
        // down the screen.
        Vec2 gravity = new Vec2(0, -_model.getGravity());

        // Sleep is off so resting bodies keep reacting when gravity changes from the
        // accelerometer.
        final boolean doSleep = false;
        // On crée notre world, avec les paramètres précédent.
        _world = new World(gravity);

        _world.setContinuousPhysics(true);
        _world.setAllowSleep(doSleep);
        // Collision callbacks are only wired when the model defines collisions.
        if (_model.getCollisionList() != null)
        {
            _world.setContactListener(_contactListener);
        }

        // The boundary is built first and its "world" entry is added to the model body list before
        // the loop below walks that list.
        createWorldBox();

        // On cree tous nos objets
        for (final PhysicsBody body : _model.getBodyList())
        {
            // Si le Thread est encore present
            if (Thread.interrupted() == false)
            {
                BodyDef bodyDef = new BodyDef();
                // On cree nos shapes et on les places
                final LayoutElement<?> elementController = _layoutElements.get(body.getIdImg());
                // If the elementController is null, go to the next loop
                if (elementController == null)
                {
                    continue;
                }

                if (body.isDraggable())
                {
                    elementController.setTag(body.getBodyName());
                    elementController.setBlockGesture(true);
                    elementController.setOnTouchListener(new View.OnTouchListener()
                    {
                        @Override
                        public boolean onTouch(View view, MotionEvent event)
                        {
                            for (PhysicsBody b : getBodyList())
                            {
                                if (b.getBodyName() == view.getTag())
                                {
                                    _bodySelected = b;
                                }
                            }
                            // Returning false lets other handlers still receive the touch. If
                            // several bodies match, the last one found becomes selected.
                            return false;
                        }
                    });

                }

                // position du corps
                body.setPos(new PointF((float) (elementController.getBounds().origin.x + (elementController.getBounds().size.width / 2)), (float) -(elementController.getBounds().origin.y + (elementController
                        .getBounds().size.height / 2))));
                body.setPosOrigin(body.getPos());
                body.setPosCurrent(body.getPos());
                // size du corps
                body.setSize(new Point(elementController.getWidth(), elementController.getHeight()));

                // if the body is disabled in the beginning
                if (!body.isEnable())
                {
                    // We move the body in OUT position
                    float randomCoord = (float) (Math.random() * 2) + 1;
                    body.setPosCurrent(body.getPos());
                    body.setPos(new PointF(randomCoord, randomCoord));
                }

                // On donne la position du corps
                bodyDef.position.set(body.getPos().x * MTP_RATIO, body.getPos().y * MTP_RATIO);
                // On donne l'angle du corps
                bodyDef.angle = (float) ((Math.PI * body.getAngle()) / 180);

                if (body.isStatic())
                {
                    // On met le body en statique (si tu veux un mur par exemple)
                    bodyDef.type = BodyType.STATIC;
                    bodyDef.userData = body;
                }

                else
                {
                    // On met le body en dynamic si tu veux bouger le corps !
                    bodyDef.type = BodyType.DYNAMIC;
                    bodyDef.userData = body;
                }
                // On body, body vient de la classe Body, on defini "body" en Body et on le cree
                // pour notre objet "bodyDef" avec notre univers "world".
                Body box2dBody = _world.createBody(bodyDef);
                box2dBody.setFixedRotation(body.isFixedRot());

                if ((!body.isFixedRot()) && (Build.VERSION.SDK_INT >= 11))
                {
                    // Pivots are set through the handler so the view is touched on its own thread.
                    // View pivots need API 11.
                    _handler.post(new Runnable()
                    {
                        @SuppressLint("NewApi")
                        @Override
                        public void run()
                        {
                            elementController.setPivotX((float) (elementController.getBounds().size.width / 2));
                            elementController.setPivotY((float) (elementController.getBounds().size.height / 2));
                        }
                    });
                }

                // If the maze is set, a fixed linear damping is used and the body damping is applied to the rotation
                if (_model.isMaze() != true)
                {
                    // we use the body linear damping
                    box2dBody.setLinearDamping(body.getLinearDamping());
                    box2dBody.setAngularDamping(0.1f);
                }
                else
                {
                    // We add a fixed linear damping for the body
                    box2dBody.setLinearDamping(0.2f);
                    box2dBody.setAngularDamping(body.getLinearDamping());

                }

                if (body.isDraggable())
                {
                    // Draggable bodies get bullet handling because drag sets their velocity
                    // directly, and fast movement could otherwise skip past thin walls.
                    box2dBody.setBullet(true);
                }

                // On attribut le "body" que l'on vient de creer pour chaque objet.
                body.setBody(box2dBody);

                // BodyPart represente les shapes, on defini donc les differentes forme de nos
                // objet

                for (final PhysicsShape element : body.getShapeList())
                {
                    if (Thread.interrupted() == false)
                    {
                        if (element.getType() != null)
                        {
                            switch (element.getType())
                            {

                            case CIRCLE:
                                // Each call rebuilds the shape and writes size and offset back
                                // into the element. The first call is only the null check, and the
                                // fixture comes from the second.
                                if (createCircle(element, elementController, body) != null)
                                {
                                    box2dBody.createFixture(createCircle(element, elementController, body));
                                }
                                break;

                            case SQUARE:
                                // Same pattern as the circle case: the first call only tests for
                                // null, which happens when a compound frame has no layout element.
                                if (createSquare(element, elementController, body) != null)
                                {
                                    box2dBody.createFixture(createSquare(element, elementController, body));
                                }
                                break;

                            default:
                                break;
                            }

                        }
                    }
                    else
                    {
                        break;
                    }

                }
            }
            else
            {
                break;
            }

        }
    }

    /**
     * Create a Circle shape
     * 
     * @param element
     * @param elementController
     * @param body
     * @return
     */
    public FixtureDef createCircle(final PhysicsShape element, LayoutElement<?> elementController, final PhysicsBody body)
    {
        // on donne les parametre du circle si c'est un frame
        if (element.getIsCompound() == false)
        {
            // Si la width est plus petit que la height
            if (elementController.getBounds().size.width <= elementController.getBounds().size.height)
            {
                // On donne a l'objet gere par physics la valeur de la largeur
                element.setSizeCircle((float) elementController.getBounds().size.width);
            }

            // Si la height est plus petit que la width
            else
            {
                if (elementController.getBounds().size.height <= elementController.getBounds().size.width)
                {
                    // On donne a l'objet gere par physics la valeur de la hauteur
                    element.setSizeCircle((float) elementController.getBounds().size.height);
                }
            }

            // On donne l'offset a 0,0

            element.setOffset(new PointF(0, 0));

        }

        // si le body est un compound, on charge les dimensions du frame
        else
        {
            elementController = _layoutElements.get(element.getIdFrame());

            if (elementController == null)
            {
                return null;
            }

            if (elementController.getBounds().size.width <= elementController.getBounds().size.height)
            {
                // On donne a l'objet gere par physics la valeur de la largeur
                element.setSizeCircle((float) elementController.getBounds().size.width);
                // The offset is the frame centre relative to the body centre. posCurrent.y already
                // holds the body's centre y negated, so adding it subtracts that centre. For
                // example, a body centre at y 100 gives posCurrent.y -100, and a frame centre at y
                // 130 gives an offset y of -(130-100) = -30.
                element.setOffset(new PointF((float) (elementController.getBounds().origin.x
                        + (elementController.getBounds().size.width / 2) - body.getPosCurrent().x),
                        (float) -(elementController.getBounds().origin.y + (elementController.getBounds().size.height / 2) + body.getPosCurrent().y)));
            }
            else
            {
                if (elementController.getBounds().size.height <= elementController.getBounds().size.width)
                {
                    element.setSizeCircle((float) elementController.getBounds().size.height);
                    element.setOffset(new PointF((float) (elementController.getBounds().origin.x
                            + (elementController.getBounds().size.width / 2) - body.getPosCurrent().x),
                            (float) -(elementController.getBounds().origin.y + (elementController.getBounds().size.height / 2) + body
                                    .getPosCurrent().y)));
                }
            }

        }

        // on cree la shape circle
        CircleShape circleShape = new CircleShape();
        // On lui donne le radius
        circleShape.m_radius = element.getSizeCircle() / 2 * MTP_RATIO;
        // On lui donne l'offSet
        circleShape.m_p.set(element.getOffset().x * MTP_RATIO, element.getOffset().y * MTP_RATIO);

        final FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = circleShape;
        fixtureDef.density = element.getDensity();
        fixtureDef.friction = element.getFriction();
        fixtureDef.restitution = element.getElasticity();
        fixtureDef.isSensor = element.getIsSensor();
        // In maze mode no filter is set, so fixtures keep the default filter and collide as usual.
        if (_model.isMaze() != true)
        {
            fixtureDef.filter.maskBits = body.getFilterList();
            fixtureDef.filter.categoryBits = body.getCollisionType();
        }

        return fixtureDef;
    }

    /**
     * Create a Square shape
     * 
     * @param element
     * @param elementController
     * @param body
     * @return
     */
    public FixtureDef createSquare(final PhysicsShape element, LayoutElement<?> elementController, final PhysicsBody body)
    {
        FixtureDef fixtureDef = null;
        if (elementController != null)
        {
            // on donne les parametre du rectangle si c'est un frame
            if (element.getIsCompound() == false)
            {

                // On donne a l'objet gere par physics la taille de l'element
                element.setSizeSquare(elementController.getBounds().size);

                // On donne l'offset a 0,0

                element.setOffset(new PointF(0, 0));
            }
            // si le body est un compound, on charge les dimensions du frame
            else
            {
                elementController = _layoutElements.get(element.getIdFrame());
                if (elementController == null)
                {
                    return null;
                }

                // On donne a l'objet gere par physics la taille du frame
                element.setSizeSquare(elementController.getBounds().size);

                element.setOffset(new PointF((float) (elementController.getBounds().origin.x
                        + (elementController.getBounds().size.width / 2) - body.getPosCurrent().x),
                        (float) -(elementController.getBounds().origin.y + (elementController.getBounds().size.height / 2) + body
                                .getPosCurrent().y)));

            }
            PolygonShape squareShape = new PolygonShape();

            Vec2 offSet = new Vec2(element.getOffset().x * MTP_RATIO, element.getOffset().y * MTP_RATIO);

            // On set la square
            squareShape.setAsBox((float) (element.getSizeSquare().width * MTP_RATIO) / 2, (float) (element
                    .getSizeSquare().height * MTP_RATIO) / 2, offSet, 0.0f);

            fixtureDef = new FixtureDef();
            fixtureDef.shape = squareShape;
            fixtureDef.density = element.getDensity();
            fixtureDef.friction = element.getFriction();
            fixtureDef.restitution = element.getElasticity();
            fixtureDef.isSensor = element.getIsSensor();
            if (_model.isMaze() != true)
            {
                fixtureDef.filter.categoryBits = body.getCollisionType();
                fixtureDef.filter.maskBits = body.getFilterList();
            }

        }
        return fixtureDef;
    }

    /**
     * Create World frame
     */

    public void createWorldBox()
    {
        LayoutElement<?> leWorld = _layoutElements.get(_model.getIdWorld());
        PhysicsBody world = new PhysicsBody();
        world.setBodyName("world");
        world.setEnable(true);
        world.setWasEnable(true);
        world.setStatic(true);
        world.setIdBody(_model.getIdWorld());

        // TODO a transporter dans physicsBody
        BodyDef groundBodyDef = new BodyDef();
        groundBodyDef.type = BodyType.STATIC;
        // setAsBox takes half extents, so the ground is a slab twice the world's width and 2 px
        // thick, centred on the bottom edge. For a world at (0,0) sized 500x400, the centre is (5,
        // -8) m and the half extents are 10 x 0.02 m.
        groundBodyDef.position.set((float) (leWorld.getBounds().origin.x * MTP_RATIO
                + (leWorld.getBounds().size.width / 2) * MTP_RATIO),
                (float) (-leWorld.getBounds().size.height * MTP_RATIO - (leWorld.getBounds().origin.y * MTP_RATIO)));
        groundBodyDef.userData = world;
        Body groundBody = _world.createBody(groundBodyDef);
        world.setBody(groundBody);

        FixtureDef groundFixture = new FixtureDef();
        PolygonShape groundBox = new PolygonShape();
        groundFixture.shape = groundBox;
        // All bits set, so the boundary collides with every category a body may use.
        groundFixture.filter.categoryBits = -1;
        groundFixture.filter.maskBits = -1;

        groundBox.setAsBox((float) leWorld.getBounds().size.width * MTP_RATIO, 1 * MTP_RATIO);
        groundBody.createFixture(groundFixture);

        BodyDef leftWallBodyDef = new BodyDef();
        leftWallBodyDef.type = BodyType.STATIC;
        leftWallBodyDef.userData = world;
        FixtureDef leftFixture = new FixtureDef();
        leftWallBodyDef.userData = world;
        PolygonShape leftBox = new PolygonShape();
        leftFixture.shape = leftBox;
        leftFixture.filter.categoryBits = -1;
        leftFixture.filter.maskBits = -1;

        leftWallBodyDef.position.set((float) (leWorld.getBounds().origin.x * MTP_RATIO),
                (float) (-(leWorld.getBounds().size.height / 2) * MTP_RATIO - (leWorld.getBounds().origin.y * MTP_RATIO)));
        Body leftWallBody = _world.createBody(leftWallBodyDef);
        leftBox.setAsBox(1 * MTP_RATIO, (float) leWorld.getBounds().size.height * MTP_RATIO);
        leftWallBody.createFixture(leftFixture);

        BodyDef rightWallBodyDef = new BodyDef();
        rightWallBodyDef.type = BodyType.STATIC;
        rightWallBodyDef.userData = world;
        FixtureDef rightFixture = new FixtureDef();
        leftWallBodyDef.userData = world;
        PolygonShape rightBox = new PolygonShape();
        rightFixture.shape = rightBox;
        rightFixture.filter.categoryBits = -1;
        rightFixture.filter.maskBits = -1;

        rightWallBodyDef.position.set(
                (float) (leWorld.getBounds().origin.x * MTP_RATIO + leWorld.getBounds().size.width * MTP_RATIO),
                (float) (-(leWorld.getBounds().size.height / 2) * MTP_RATIO - (leWorld.getBounds().origin.y * MTP_RATIO)));
        Body rightWallBody = _world.createBody(rightWallBodyDef);
        rightBox.setAsBox(1 * MTP_RATIO, (float) leWorld.getBounds().size.height * MTP_RATIO);
        rightWallBody.createFixture(rightFixture);

        BodyDef ceilingBodyDef = new BodyDef();
        ceilingBodyDef.type = BodyType.STATIC;
        ceilingBodyDef.userData = world;
        FixtureDef ceilingFixture = new FixtureDef();
        leftWallBodyDef.userData = world;
        PolygonShape ceilingBox = new PolygonShape();
        ceilingFixture.shape = ceilingBox;
        ceilingFixture.filter.categoryBits = -1;
        ceilingFixture.filter.maskBits = -1;

        ceilingBodyDef.position.set((float) (leWorld.getBounds().origin.x * MTP_RATIO
                + (leWorld.getBounds().size.width / 2) * MTP_RATIO),
                (float) (-leWorld.getBounds().origin.y * MTP_RATIO));
        Body ceilingBody = _world.createBody(ceilingBodyDef);
        ceilingBox.setAsBox((float) leWorld.getBounds().size.width * MTP_RATIO, 1 * MTP_RATIO);
        ceilingBody.createFixture(ceilingFixture);

        // Appended to the same list that drives creation, view updates, toggles and reset. reset()
        // tells it apart by its world id.
        _model.getBodyList().add(world);

    }

    public boolean isPaused()
    {
        return _paused;
    }

    /**
     * Set page is paused, and update the timer for ticking with the TickPeriod
     * 
     * @param pPaused
     */
    public void setPaused(boolean pPaused)
    {
        if (pPaused)
        {
            // Paused

            _timer.cancel();
            _timer.purge();

        }
        else
        {
            if (_world != null)
            {
                // Not paused
                _timer = new Timer();
                // A Timer cannot schedule again once cancelled, which is why a new one is created
                // on each resume. If no world exists yet, the state still becomes unpaused but
                // nothing ticks.
                _timer.scheduleAtFixedRate(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        tick();
                    }
                }, 0, _tickPeriod);
            }
        }

        this._paused = pPaused;
    }

    /**
     * On cree ici nos differentes action du jeu Tick represente l'ticking de jbox2d
     */
    private void tick()
    {
        if (_world != null)
        {
            final float FRAME_RATE;

            if (_model.isDragNDrop() != true)

            {
                // Use 130fps when the page is not a drag'n'drop page
                FRAME_RATE = 1 / 130f;
            }
            else
            {
                // Set 30 fps for drag'n'drop page
                FRAME_RATE = 1 / 30f;
            }
            int VELOCITY_ITERATION = 10;
            int POSITION_ITERATION = 10;
            try
            {
                // Timestep allows us to specify the rate at which we simulate physics, which will
                // simulate the world exactly the same way on all devices each run and ensures any
                // two objects of the same mass/shape/friction will accelerate at the same speed.
                _world.step(FRAME_RATE, VELOCITY_ITERATION, POSITION_ITERATION);
            }
            catch (Exception e)
            {
                Log.w("Physics", "World step failed", e);
                return;
            }

            // Get physics world bodies
            Body currentBody = _world.getBodyList();
            // Temp body for info
            PhysicsBody temp = new PhysicsBody();

            if (_model.getAccelerometer())
            {
                // The new gravity is set after the step, so it only takes effect on the next tick.
                _world.setGravity(new Vec2(_gravity.x, _gravity.y));
            }

            // For each physics world body
            while (currentBody != null)
            {
                // Bodies without user data are not linked to a model body and are only walked
                // past.
                if (currentBody.getUserData() != null)
                {
                    // The PhysicsBody temp becomes the PhysicsBody included in the Body "currentBody"
                    temp = (PhysicsBody) currentBody.getUserData();
                    // Set the position of the PhysicsBody temp
                    temp.setPos(new PointF(currentBody.getPosition().x, currentBody.getPosition().y));
                    // Set the angle of the PhysicsBody temp
                    temp.setAngle(currentBody.getAngle());
                    if (_model.isDragNDrop())
                    {
                        if (temp.isDraggable() && _isStarted)
                        {
                            startCursorAnimation(temp.getIdImg());
                        }
                    }
                }
                currentBody = currentBody.getNext();

            }
            // tick runs on the Timer thread, so view bounds and collision actions are applied
            // through the handler instead of directly.
            _handler.post(_updateBoundsRunnable);

        }

    }

    private Runnable _updateBoundsRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            for (PhysicsBody temp : _model.getBodyList())
            {
                // We search the linked layoutElement for the PhysicsBody temp
                LayoutElement<?> tempLayout = _layoutElements.get(temp.getIdImg());
                // If the Layout element is not null
                if (tempLayout != null)
                {
                    // Set the LayoutElement Position depending the position of PhysicsBody temp
                    // (position to center -> position to top-left)
                    if (temp.isEnable())
                    {
                        // Converts the body's centre in metres back to the view's top-left in
                        // pixels, negating y. For example, a body at (2, -3) m with scale 1 and a
                        // 100x60 view gives left 2*50-50 = 50 and top 150-30 = 120.
                        tempLayout.setBounds(new Constants.Rect(temp.getPos().x * PTM_RATIO * _scale
                                - tempLayout.getBounds().size.width / 2, -(temp.getPos().y * PTM_RATIO
                                * _scale) - tempLayout.getBounds().size.height / 2, tempLayout.getBounds().size.width,
                                tempLayout.getBounds().size.height));
                        // We rotate the view only if the drag'n'drop setting is false
                        rotateView(tempLayout, temp, (float) (temp.getAngle() * 180f / Math.PI));

                    }
                    else
                    {

                        // Disabled bodies are drawn from posCurrent rather than from the simulated
                        // position.
                        tempLayout.setBounds(new Constants.Rect(temp.getPosCurrent().x * PTM_RATIO * _scale
                                - tempLayout.getBounds().size.width / 2, -(temp.getPosCurrent().y * PTM_RATIO
                                * _scale) - tempLayout.getBounds().size.height / 2, tempLayout.getBounds().size.width,
                                tempLayout.getBounds().size.height));
                        // We rotate the view only if the drag'n'drop setting is false
                        rotateView(tempLayout, temp, (float) (temp.getAngle() * 180f / Math.PI));

                    }

                }

            }

            if (_model.getCollisionList() == null)
            {
                return;
            }

            for (PhysicsCollisionAction collision : _model.getCollisionList())
            {
                // contact and contactEnd actions fire once per fulfilment and are reset.
                // TouchUpInside actions stay pending until the contact listener reports a touch
                // up.
                if (collision.isFulfiled() && _mainLayout != null)
                {
                    if (collision.getCollisionType().equals("contact") || collision.getCollisionType().equals("contactEnd"))
                    {
                        _mainLayout.performOnAveActions(_model.getAction().getAveActionsList(collision));
                        collision.setFulfiled(false);
                    }

                    else if (collision.getCollisionType().equals("TouchUpInside"))
                    {
                        if (_contactListener.isTouchUpInside())
                        {
                            _mainLayout.performOnAveActions(_model.getAction().getAveActionsList(collision));
                            collision.setFulfiled(false);
                        }
                    }
                }

            }

        }
    };

    @SuppressLint("NewApi")
    public void rotateView(LayoutElement<?> tempLayout, PhysicsBody b, float angle)
    {

        // Rotation is never applied on drag'n'drop pages.
        if ((!_model.isDragNDrop()) && (Build.VERSION.SDK_INT >= 11))
        {
            tempLayout.setPivotX((float) (tempLayout.getBounds().size.width / 2));
            tempLayout.setPivotY((float) (tempLayout.getBounds().size.height / 2));
            tempLayout.setRotation(-angle);
            b.setPreviousAngle(angle);

        }
    }

    public List<PhysicsBody> getBodyList()
    {
        return _model.getBodyList();
    }

    public void destroyTick()
    {
        // Stops animations, the ticking and any pending view update. The world itself is left for
        // destroyWorld.
        if (_outScaleAnimation != null)
        {
            _outScaleAnimation.cancel();
        }
        if (_inScaleAnimation != null)
        {
            _inScaleAnimation.cancel();
        }
        _timer.purge();
        _timer.cancel();
        _handler.removeCallbacks(_updateBoundsRunnable);
    }

    public void destroyWorld()
    {
        // The guard makes repeated calls after the first one skip the world.
        if (!_isDestroyed)
        {

            Body bNext = _world.getBodyList();
            _world.clearForces();
            for (Body b = _world.getBodyList(); b != null;)
            {
                bNext = b;
                Body next = b.getNext();
                _world.destroyBody(b);
                b.setUserData(null);
                b = next;
            }
            bNext = bNext.getNext();

        }
        _isDestroyed = true;
        // Clearing this lets the cursor animation run again after a later createWorld.
        _stopAnimCursor = false;
    };

    /**
     * When the drag'n'drop body is selected, the user can drag it
     * 
     * @param speed
     */
    public void dragBody(PointF speed)
    {
        if (_bodySelected != null)
        {
            if (!_gestureIsFinish)
            {
                _contactListener.setDragged(true);
                // x is negated relative to the incoming speed, while y is passed through.
                _bodySelected.getBody().setLinearVelocity(new Vec2(-speed.x, speed.y));
            }
            if (_model.isDragNDrop())
            {
                // Once a drag has started, the bounce on the dragged view stops and stays stopped
                // until reset or destroyWorld clears the flag.
                _stopAnimCursor = true;
                _layoutElements.get(_bodySelected.getIdImg()).setAnimation(null);
            }

        }

    }

    public void stopBodyIfNotDropable()
    {
        if (_bodySelected != null)
        {
            // Only bodies that cannot be dropped are halted, and only after the gesture has
            // finished.
            if (!_bodySelected.isDropable() && _gestureIsFinish)
            {
                _bodySelected.getBody().setLinearVelocity(new Vec2(0, 0));
                _bodySelected.getBody().setAwake(true);
            }
        }
    }

    public void stopBody()
    {
        if (_bodySelected != null)
        {
            if (_gestureIsFinish)
            {
                _bodySelected.getBody().setLinearVelocity(new Vec2(0, 0));
                _bodySelected.getBody().setAwake(true);
            }
        }
    }

    public void unselectDragView()
    {
        _bodySelected = null;
    }

    public boolean isABodySelected()
    {
        if (_bodySelected != null)
        {
            return true;
        }
        return false;
    }

    public PhysicsBody getSelectedBody()
    {
        return _bodySelected;
    }

    public LEPhysicsLight getMainLayout()
    {
        return this._mainLayout;
    }

    public double getScale()
    {
        return _scale;
    }

    /**
     * The period is stored in milliseconds as a long.
     */
    public double getTickPeriod()
    {
        return _tickPeriod;
    }

    /**
     * Toggle the physics body presence
     * 
     * @param bodyName
     * @param bEnable
     */
    public void setToggleBodyEnable(String bodyName, boolean bEnable)
    {
        if (bEnable)
        {
            // Every body with this name is toggled. Bodies without a physics body are skipped.
            for (PhysicsBody b : _model.getBodyList())
            {
                if (b.getBodyName().equals(bodyName))
                {
                    if (b.getBody() != null)
                    {
                        // We set the position of the body to the place for its enabling
                        Vec2 posOrigin = new Vec2(b.getPosCurrent().x, b.getPosCurrent().y);
                        b.getBody().setTransform(posOrigin, 0f);
                        // We wake the body
                        b.getBody().setActive(true);
                        b.getBody().setAwake(true);
                        // reset velocity
                        b.getBody().setLinearVelocity(new Vec2(0, 0));
                        b.setEnable(true);

                    }
                }
            }
        }
        else
        {
            for (PhysicsBody b : _model.getBodyList())
            {
                if (b.getBodyName().equals(bodyName))
                {
                    if (b.getBody() != null)
                    {
                        // Saves the last simulated position, in metres, before the body is parked
                        // at a random point with x in [0, 3) and y in [1, 4) and deactivated.
                        b.setPosCurrent(b.getPos());

                        Vec2 posOrigin = new Vec2((float) (Math.random() * 3), (float) (Math.random() * 3 + 1));
                        b.getBody().setTransform(posOrigin, 0f);

                        // We kill the body
                        b.getBody().setActive(false);
                        b.getBody().setAwake(false);
                        b.setEnable(false);
                    }

                }
            }
        }
    }

    /**
     * Reset each bodies
     */
    public void reset()
    {
        _stopAnimCursor = false;
        _scale = 1.0;
        for (PhysicsBody b : _model.getBodyList())
        {
            if (b.getBody() != null)
            {
                // Skips the boundary body added by createWorldBox.
                if (b.getIdBody() != _model.getIdWorld())
                {
                    // Bodies that began enabled but are now disabled are re-enabled at their
                    // origin. Every other body is moved back with zero velocity and angle 0.
                    if (b.isWasEnable() && !b.isEnable())
                    {
                        PointF orig = new PointF((float) (b.getPosOrigin().x * MTP_RATIO),
                                (float) (b.getPosOrigin().y * MTP_RATIO));
                        b.setPosCurrent(orig);
                        setToggleBodyEnable(b.getBodyName(), true);
                    }
                    else
                    {
                        try
                        {
                            b.getBody().setLinearVelocity(new Vec2());
                            b.getBody().setTransform(
                                    new Vec2(b.getPosOrigin().x * MTP_RATIO, b.getPosOrigin().y * MTP_RATIO), 0);
                        }
                        catch (ArrayIndexOutOfBoundsException e)
                        {
                            Log.w("Physics", "Bug with transform");
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // Forcing world update
        tick();
        _bodySelected = null;
    }

    public LEPhysicsLightDescription getModel()
    {
        return _model;
    }

    /**
     * 
     * @return LEPhysicsLightListener contactListener
     */
    public LEPhysicsLightListener getContactListener()
    {
        return _contactListener;
    }

    public void setPageIsStarted(boolean start)
    {
        _isStarted = start;
    }

    public boolean isPageStarted()
    {
        return _isStarted;
    }

    public void startCursorAnimation(final String cursorId)
    {
        final LayoutElement<?> elementController = _layoutElements.get(cursorId);
        // The two animation objects are shared by every draggable view.
        final LEPhysicsLightController self = this;

        // This is called on every tick for draggable bodies. The getAnimation() check keeps a
        // running bounce from being restarted.
        if (elementController.getAnimation() == null && _inScaleAnimation != null && _outScaleAnimation != null)
        {
            _inScaleAnimation.setDuration(900);
            _outScaleAnimation.setDuration(900);
            // Keeps the view at its final scale between the out and in phases.
            _outScaleAnimation.setFillAfter(true);
            _outScaleAnimation.setFillEnabled(true);

            _inScaleAnimation.setAnimationListener(new Animation.AnimationListener()
            {

                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }

                // In and out listeners restart each other, giving an endless 900 ms ping-pong
                // until the page stops or a drag begins.
                @Override
                public void onAnimationEnd(Animation animation)
                {
                    if (self.isPageStarted() && _stopAnimCursor == false)
                    {
                        animation.reset();
                        elementController.startAnimation(_outScaleAnimation);
                    }
                }
            });

            Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    if (_stopAnimCursor == false)
                    {
                        elementController.startAnimation(_inScaleAnimation);
                    }
                }
            };

            _handler.post(runnable);

            _outScaleAnimation.setAnimationListener(new Animation.AnimationListener()
            {

                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    if (self.isPageStarted() && _stopAnimCursor == false)
                    {
                        animation.reset();
                        elementController.startAnimation(_inScaleAnimation);
                    }
                }
            });
        }
    }
}
