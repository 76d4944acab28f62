/*
 * Runs a keep-the-ball-up football mini-game as an overlay on the landscape view. A 16 ms
 * GuideTimer drives timerListener, which steps the ball, spawns balls that are due and spins the
 * life icons. Pointer events move a shoe sprite through a VelocityTracker, and a slow or upward
 * shoe makes the ball handle an impact. onBallCaught and onBallMissed update the score, lives and
 * level, and endGame saves the high score and reveals Start and Share, which restartGame hides
 * again. onStart must run before anything touches foot, timer or footRevealController, since those
 * are lateinit and only assigned there.
 */
package app.football

import app.services.AnalyticsFacade
import app.time.GuideTimer
import app.ui.button.PressButton
import app.ui.scheme.LandscapeGlView
import app.ui.skin.HeroAnimation
import build.BuildFlags
import dialog.DialogButton
import geom.Vector2
import graphics.sprite.TextField
import graphics.sprite.TextLabelFactory
import landscape2.LandscapeStage
import i18n.Localizer
import core.Platform
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DobSlideController
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RsEvent
import rs.lib.mp.pixi.Sprite2
import ui.widgets.FlowGroup
import view.ticker.ViewTicker
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GameOptions
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.random.Random

class FootballScreen(view: LandscapeGlView) : ViewTicker(view) {
  private val background: Rectangle
  private val exitButton: PressButton
  private val shareButton: PressButton
  /**
   * shareButton is not added as a child in init; endGame adds it on first use, and this controller
   * slides it in and out.
   */
  private val shareRevealController: DobSlideController
  private val startButton: PressButton
  private val startRevealController: DobSlideController
  /**
   * Assigned in onStart, so endGame and restartGame depend on onStart having run first.
   */
  private lateinit var footRevealController: DobSlideController
  private val bottomPanel: FlowGroup
  /**
   * Once set, onBallMissed still removes the ball but no longer costs a life or plays a sound.
   */
  private var gameOver = false
  private var score = 0L
  private var highScore = 0L
  /**
   * Makes the "High Score" message appear at most once per game.
   */
  private var highScoreReached = false
  private val scoreText: TextField
  private val highScoreText: TextField
  private lateinit var timer: GuideTimer
  private var lastFrameTime = 0L
  /**
   * Invoked by countDownReveal once every reveal controller has reported.
   */
  private var pendingCallback: (() -> Unit)? = null
  private var ball: Ball? = null
  lateinit var foot: VelocityTracker
  /**
   * presetId goes up by one on every tenth catch, and gamma becomes the ball's target size;
   * endGame resets it to preset 1.
   */
  var levelCounter = FilterPreset()
  /**
   * Three ball icons, each with its own spin rate stored in tolerance.
   */
  private var spinners: Array<TextureHolder>
  private val revealControllers: ArrayList<DobSlideController> = ArrayList()
  /**
   * The life in play is not drawn, so only lives - 1 icons are shown.
   */
  private var lives = 3
  /**
   * The value -1 means no spawn is pending; otherwise this is the time at which updateFrame spawns
   * the next ball.
   */
  private var nextSpawnTime = -1L
  private var pendingRevealCount = -1
  override var scale: Float = 0f

  private val exitClickListener: ObjectEventListener<Any?> = ObjectEventListener<Any?> { e ->
    stop()
  }

  private val shareClickListener: ObjectEventListener<Any?> = ObjectEventListener<Any?> { e ->
    Platform.threadController().post {
      shareScoreText()
    }
  }

  private val startClickListener: ObjectEventListener<Any?> = ObjectEventListener<Any?> { e ->
    restartGame()
  }

  init {
    val atlas = LandscapeStage.Companion.requireInstance().requireAtlas()
    val controlManager = view.stage.requireControlManager()
    scale = controlManager.scale

    isInteractive = true
    this.background = Rectangle().also {
      it.setColor(0x222222)
      it.alpha = 0.4f
      addChild(it)
    }
    this.exitButton = PressButton().also {
      it.parentCachingAllowed = false
      it.name = "game-button"
      it.setText(Localizer.get("Exit"))
      it.refresh()
      it.clicked.add(exitClickListener)
      addChild(it)
    }

    // This button is built here but not attached; endGame attaches it when a game ends.
    this.shareButton = PressButton().also {
      it.parentCachingAllowed = false
      it.name = "game-button"
      it.setText(Localizer.get("Share"))
      it.refresh()
      it.clicked.add(shareClickListener)
    }
    this.shareRevealController = DobSlideController(shareButton)

    // This button is not refreshed here; endGame refreshes it just before showing it.
    this.startButton = PressButton().also {
      it.parentCachingAllowed = false
      it.name = "game-button"
      it.setText(Localizer.get("Start"))
      it.clicked.add(startClickListener)
    }
    this.startRevealController = DobSlideController(startButton)

    this.bottomPanel = FlowGroup().also {
      it.name = "bottomLeft"
    }

    val fontStyle = controlManager.requireRootControl().fontStyle
    this.scoreText = TextLabelFactory.createDefaultTextField(fontStyle).also {
      it.isInteractive = false
      it.text = "0"
      it.name = "score"
      it.alignment = 0
      it.setMultColor(0xffffff)
      bottomPanel.addChild(it)
    }
    val ls = scoreText
    val gap = 8 * scale
    val list = ArrayList<TextureHolder>()
    var ballHeight = 0f
    var nextX = 0f
    // One spinning ball per remaining life, laid out in a row under the score
    for (i in 0 until 3) {
      val holder = TextureHolder()
      val r = Sprite2(atlas.findTexture("soccer-ball"))
      // The pivot is divided by the current scale so that it names the texture centre in unscaled
      // units, before the scale becomes 0.4.
      r.pivotX = r.width / 2f / r.scale
      r.pivotY = r.height / 2f / r.scale
      r.scale = 0.4f
      val w = r.width
      ballHeight = r.height
      list.add(holder)
      // Icons are centred one after another, so with a scaled width w the centres fall at w/2,
      // then w + gap + w/2, and so on.
      r.x = nextX + w / 2f
      r.y = ls.height + ballHeight / 2f + gap
      r.rotation = (Random.nextFloat() * 2 * PI).toFloat()
      nextX += w + gap
      bottomPanel.addChild(r)
      holder.image = r
      // This is the rotation added per millisecond, between 0.001 and 0.0015, or about 0.016 to
      // 0.024 for each 16 ms frame.
      holder.tolerance = Random.nextFloat() * 0.0005f + 0.001f
    }
    this.spinners = list.toTypedArray()
    // The height is the score label, a gap, one icon and another gap, which puts the panel's icons
    // above the bottom edge in onLayout.
    bottomPanel.setSize(150 * scale, ls.height + gap + ballHeight + gap)
    // This must come after spinners is assigned, because it indexes that array.
    updateLivesDisplay()
    addChild(bottomPanel)

    // This label stays empty until endGame fills it with the saved high score.
    this.highScoreText = TextLabelFactory.createDefaultTextField(fontStyle).also {
      it.isInteractive = false
      it.text = ""
      it.name = "score"
      it.alignment = 0
      it.setMultColor(0xffffff)
      it.scale = 0.6f
      addChild(it)
    }
  }

  private val motionListener: ObjectEventListener<Any?> = ObjectEventListener { event: Any? ->
    val e = event as RsEvent
    e.handled = false
    // Event types 0, 1 and 2 are sent to the begin, end and move handlers.
    when (e.type) {
      0 ->
        handleTouchBegin(e)
      1 ->
        handleTouchEnd(e)
      2 ->
        handleTouchMove(e)
    }
  }

  /**
   * Detaches every listener and stops the timer, then slides every control out with mode 2 and
   * does the same for the ball sprite through a fresh controller. Leaving game mode is posted and
   * skipped if the screen has been disposed by the time it runs.
   */
  override fun onStop() {
    startButton.clicked.remove(startClickListener)
    shareButton.clicked.remove(shareClickListener)
    exitButton.clicked.remove(exitClickListener)
    if (BuildFlags.isGameModeSupported()) {
      Platform.threadController().post {
        if (!isDisposed) {
          view.getWindowModel().exitGameMode()
        }
      }
    }
    timer.stop()
    timer.onTick.remove(timerListener)
    enabled = true
    val n = revealControllers.size
    for (i in 0 until n) {
      val g = revealControllers[i]
      g.slideMode = 2
      g.slide()
    }
    onMotion.remove(motionListener)
    val ball1 = ball
    if (ball1 != null) {
      val g = DobSlideController(ball1.getSprite())
      g.box = this
      g.slideMode = 2
      g.slide()
    }
  }

  override fun onStart() {
    AnalyticsFacade.logEvent("game_football", HashMap<String, String>().also {
      it["action"] = "start"
    })
    if (BuildFlags.isGameModeSupported()) {
      Platform.threadController().post {
        if (!isDisposed && !view.isDisposing()) {
          view.getWindowModel().enterGameMode()
        }
      }
    }
    // This is the control scale, used below to size the foot's hit radius.
    val e = view.stage.requireControlManager().scale

    val atlas = LandscapeStage.Companion.requireInstance().requireAtlas()
    // The opening hint names 100 points as the goal that onBallCaught rewards.
    createMessage().also {
      it.setScaleEnd(3f)
      it.setDuration(5000)
      it.hero.text = Localizer.format("Score {0} points", "100")
      it.start()
    }

    background.alpha = 0.4f
    onMotion.add(motionListener)
    timer = GuideTimer(16)

    // Set just before the timer starts, so the first tick measures a short interval and not the
    // time since construction.
    lastFrameTime = Platform.now()
    timer.onTick.add(timerListener)
    timer.start()
    val foot1 = Sprite2(atlas.findTexture("soccer-shoe"))
    foot1.isInteractive = false
    addChild(foot1).also {
      this.foot = VelocityTracker(this, foot1)
      foot.radius = 15 * e
      foot1.pivotX = foot1.width / 2f / foot1.scale
      // The pivot sits one hit radius below the top of the shoe, so tracked positions refer to
      // that point.
      foot1.pivotY = foot.radius
      footRevealController = DobSlideController(foot.getSprite())
      highScore = GameOptions.Football.highScore
      updateScoreText()
      invalidate()
      validate()
      // The first ball spawns at once; later balls are spawned through nextSpawnTime.
      spawnBall()
    }

    revealControllers.add(DobSlideController(exitButton))
    revealControllers.add(DobSlideController(bottomPanel));
    revealControllers.add(DobSlideController(highScoreText))
    // footRevealController was created in the block above, so this line must stay after it.
    revealControllers.add(footRevealController)
    revealControllers.add(startRevealController);
    revealControllers.add(shareRevealController);
    // Mode 1 slides every control in, including Start and Share, which endGame and restartGame
    // slide in and out later.
    for (g in revealControllers) {
      g.box = this
      g.slideMode = 1
      g.slide()
    }
  }

  /**
   * Delays the callback until every reveal controller has finished animating. Each idle controller
   * counts down at once and each busy one counts down on its next event, so if none is animating
   * the callback fires during the last pass of the loop.
   */
  override fun onStartWithCallback(callback: () -> Unit) {
    if (!enabled) {
      callback.invoke()
      return
    }
    pendingCallback = callback
    pendingRevealCount = revealControllers.size
    val controllerCount = pendingRevealCount
    for (i in 0 until controllerCount) {
      val g = revealControllers.get(i)
      if (!g.isAnimating) {
        countDownReveal()
      } else {
        g.events.addOnce(object : ObjectEventListener<Any?> {
          override fun onEvent(event: Any?) {
            countDownReveal()
          }
        })
      }
    }
  }

  fun onBallMissed(ball: Ball) {
    // Whatever ball is current is removed and cleared, even when the game is already over.
    this.ball?.let {
      it.onCreate()
      removeChild(it.getSprite())
      this.ball = null
    }

    if (gameOver) return

    lives--
    updateLivesDisplay()

    // nextFloat() * 2 truncates to 0 or 1, so a surviving player hears "man_gasp-01" or
    // "man_gasp-02", and the last life plays "bus_ouch"; NaN keeps the pan centred.
    playSound(
      if (lives > 0) "man_gasp-0" + ((Random.nextFloat() * 2).toInt() + 1) else "bus_ouch",
      1f, Float.NaN
    )
    if (lives > 0) {
      // The next ball arrives through updateFrame about one second from now.
      nextSpawnTime = Platform.now() + 1000
      return
    }
    endGame()
  }

  fun onBallCaught() {
    var message: String? = null
    score++
    if (score == 100L) {
      message = Localizer.get("You won!")
      AnalyticsFacade.logEvent("game_football", HashMap<String,String>().also {
        it["action"] = "prize_score"
      })
    } else {
      if (score > highScore && highScore != 0L && !highScoreReached) {
        highScoreReached = true
        message = Localizer.get("High Score")
      }
    }

    updateScoreText()
    // Every tenth catch raises the level and resizes the ball; with no other message, the score
    // itself is shown, so 20 shows "20". This needs a ball to be present.
    if (score % 10 == 0L) {
      if (message == null) {
        message = "" + score
      }
      levelCounter.applyPreset(levelCounter.presetId + 1)
      checkNotNull(ball).setTargetSize(levelCounter.gamma)
    }
    if (message != null) {
      createMessage().also { animation ->
        animation.setScaleEnd(5f)
        animation.hero.text = message
        animation.start()
      }
      playSound("bus_applause", 1f, Float.NaN)
    }
  }

  private fun createMessage(): HeroAnimation {
    return HeroAnimation(view.stage.requireControlManager().requireRootControl(), this).also {
      it.setX2(width / 2f)
      it.setY2(height / 2f)
    }
  }

  /**
   * Marks the game over, logs the level reached and resets the level to 1. A new best is saved on
   * a posted task, which can also grant the one-time prize. The method then shows Game Over and
   * the high score, hides the shoe and brings in Start and Share.
   */
  private fun endGame() {
    gameOver = true
    AnalyticsFacade.logEvent("game_football_lost", HashMap<String,String>().also {
      it["level"] = ""+levelCounter.presetId
    })
    levelCounter.applyPreset(1)
    if (score > highScore) {
      highScore = score
      Platform.threadController().post {
        GameOptions.Football.highScore = highScore
        // The prize needs more than 100 points, a free licence with ads available, and no earlier
        // grant, which is recorded before the dialog is shown.
        if (score > 100 && YoModel.licenseManager.isFree() && YoModel.isAdsAvailable && !GameOptions.Football.isPrizeGranted) {
          GameOptions.Football.isPrizeGranted = true
          YoModel.licenseManager.resetTrialStart()
          showPrizeDialog()
        }
        YoModel.options.apply()
      }
    }
    createMessage().also { animation ->
      animation.setDuration(2000)
      animation.hero.text = Localizer.get("Game Over")
      animation.start()
    }

    highScoreText.text = Localizer.get("High Score") + " " + highScore
    // With no saved best, the label stays hidden.
    highScoreText.isVisible = highScore != 0L
    if (highScoreText.isVisible) {
      val padding = 4 * scale
      highScoreText.x = width / 2f
      highScoreText.y = height - padding
      highScoreText.pivotX = highScoreText.width / 2f
      highScoreText.pivotY = highScoreText.height
    }

    foot.setTracking(false)
    footRevealController.slideMode = 2
    footRevealController.slide()

    // The parent checks keep a second game over from adding the buttons twice.
    if (startButton.parent == null) {
      addChild(startButton)
    }
    startButton.refresh()

    if (shareButton.parent == null) {
      addChild(shareButton)
    }
    shareButton.refresh()

    // The layout pass runs before the slides begin, so the newly added buttons slide in at their
    // laid-out positions.
    invalidate()

    validate()
    shareRevealController.slideMode = 1
    shareRevealController.slide()
    startRevealController.slideMode = 1
    startRevealController.slide()
  }

  private fun countDownReveal() {
    pendingRevealCount--
    if (pendingRevealCount <= 0) {
      checkNotNull(pendingCallback).invoke()
    }
  }

  private fun handleTouchBegin(e: RsEvent) {
    // Only the begin event is marked consumed; a move just moves the shoe.
    e.consumed = true
    moveFootToPointer(e)
  }


  private fun handleTouchEnd(e: RsEvent) {

  }

  private fun handleTouchMove(e: RsEvent) {
    moveFootToPointer(e)
  }

  /**
   * Converts the pointer to local coordinates, then shifts it up and left by a share of the finger
   * size so the shoe shows above the finger. The result is clamped on screen, so with a width of
   * 1000 and a shoe 80 wide, x stays between 20 and 980. A vertical velocity under 0.5, upward
   * motion included, lets the ball handle an impact.
   */
  private fun moveFootToPointer(e: RsEvent) {
    val p = Vector2(e.x, e.y)
    globalToLocal(p, p)
    // After game over tracking is off, so touches no longer move the shoe.
    if (!foot.isTracking()) return
    var x = p.coords()[0] - BuildFlags.fingerSize() * 0.1f
    var y = p.coords()[1] - BuildFlags.fingerSize() * 0.4f
    x = min(max(x, foot.getSprite().width * 0.25f), width - foot.getSprite().width * 0.25f)
    y = min(max(y, 0f), height - foot.getSprite().height * 0.25f)
    foot.trackPosition(x, y)
    val ball1 = ball
    if (ball1 != null) {
      if (foot.getVelocity().coords()[1] < 0.5) {
        ball1.handleFootImpact()
      }
    }
  }

  private fun showPrizeDialog() {
    val d = view.getWindowModel().createDialog()
    d.setTitle(Localizer.get("Football"))
    d.setMessage(
      """
            ${Localizer.get("You won!")}
            
            """.trimIndent()
    )
    // The reward line is added only under the same free-licence and ads condition that granted the
    // prize.
    if (YoModel.licenseManager.isFree() && YoModel.isAdsAvailable) {
      d.setMessage(
        d.getMessage().toString() + "\n" + Localizer.get("Your reward") +
          " - " + Localizer.format("No advertising for {0} days", "7")
      )
    }
    d.addButton(DialogButton(Localizer.get("OK")))
    d.show()
  }

  private fun shareScoreText() {
    // The share text is built each time from the saved best, the localized names and a download
    // link.
    val text = "⚽ " + Localizer.get("Football") + ", " + Localizer.get("High Score") + ": " + highScore + ", " +
      "#" + Localizer.get("YoWindow Weather") +
      " " + StoreUtil.getShortDownloadFreeUrl()
    // When sharing is disabled by build flags, nothing is sent.
    if (!BuildFlags.isShareDisabled()) view.getWindowModel().share(Localizer.get("YoWindow Weather"), text)
  }

  private fun spawnBall() {
    val atlas = LandscapeStage.Companion.requireInstance().requireAtlas()

    val r = Sprite2(atlas.findTexture("soccer-ball") )

    r.pivotX = r.width / 2 / r.scale
    r.pivotY = r.height / 2 / r.scale

    ball = Ball(this, r).also {
      r.isInteractive = false
      // The base size is half the texture width, and the ball then grows or shrinks toward the
      // level's gamma.
      val ballSize = r.width / 2f
      it.setBaseSize(ballSize)
      it.setSize(it.getBaseSize())
      val spawnRange = width * 0.01f
      // The ball starts at the top, just off centre by 1% of the width, so a width of 1000 gives x
      // = 490 or 510.
      val x = width / 2f + if (Random.nextFloat() < 0.5f) -spawnRange else spawnRange
      it.setX(x)
      it.setY(0f)

      addChild(it.getSprite())
      it.setTargetSize(levelCounter.gamma)
    }
  }

  /**
   * Resets the score, lives and messages, hides Share and Start, puts the shoe back at bottom
   * centre and re-enables it. The first ball is scheduled one second later, since the miss that
   * ended the last game has already removed the ball.
   */
  private fun restartGame() {
    gameOver = false
    score = 0L
    highScoreReached = false
    updateScoreText()
    createMessage().also { animation ->
      animation.hero.text = Localizer.get("Start")
      animation.start()
    }
    lives = 3
    updateLivesDisplay()
    highScoreText.isVisible = false
    shareRevealController.slideMode = 2
    shareRevealController.slide()
    startRevealController.slideMode = 2
    startRevealController.slide()
    foot.trackPosition(width / 2f, height - foot.getSprite().height)
    foot.setTracking(true)
    footRevealController.slideMode = 1
    footRevealController.slide()
    nextSpawnTime = Platform.now() + 1000
  }

  private val timerListener = ObjectEventListener<Any?> {
    // The game stands still while the main screen's renderer is paused, as the stage does.
    if (view.renderer.isRenderPaused) return@ObjectEventListener
    val currentTime = Platform.now()
    var interval = currentTime - lastFrameTime
    lastFrameTime = currentTime

    // A gap over 250 ms, such as after a pause, counts as a single 16 ms frame so the ball does
    // not jump.
    if (interval > 250) {
      interval = 16
    }

    if (interval <= 16) {
      updateFrame(interval)
      return@ObjectEventListener
    }

    // Split long frames into steps of about 16 ms
    val subSteps = (interval.toFloat() / 16L).roundToInt()
    // Integer division can drop a few milliseconds: 50 ms gives round(3.125) = 3 steps of 16 ms,
    // or 48 ms in total.
    val stepInterval: Long = (interval / subSteps)
    for (j in 0 until subSteps) {
      updateFrame(stepInterval)
    }
  }

  /**
   * Advances the ball, spawns a ball once its time has passed, and turns each visible life icon by
   * interval times its rate.
   */
  private fun updateFrame(interval: Long) {
    ball?.update(interval)
    val t1 = nextSpawnTime
    if (t1 != -1L && t1 < Platform.now()) {
      nextSpawnTime = -1L
      spawnBall()
    }

    for (i in spinners.indices) {
      val holder = spinners[i]
      val image = holder.image
      if (image.isVisible) {
        image.rotation = image.rotation + interval * holder.tolerance
      }
    }
  }

  private fun updateLivesDisplay() {
    for (i in 0..2) {
      // Only the spare lives are drawn: 3 lives show icons 0 and 1, and 1 life shows none.
      spinners[i].image.isVisible = i < lives-1
    }
  }

  private fun updateScoreText() {
    scoreText.text = "" + score
  }

  /**
   * Lays out the controls for the current size and top inset. Share is refreshed first so its
   * width is current before it is right-aligned. The shoe is reset to bottom centre on every
   * layout pass.
   */
  override fun onLayout() {
    background.setSize(width, height)

    var x: Int
    var y: Int

    val r = view.window.getTopInset()
    x = (8f * scale).roundToInt()
    y = (r + 8f * scale).roundToInt()
    exitButton.x = x.toFloat()
    exitButton.y = y.toFloat()

    shareButton.refresh()
    x = (width - shareButton.width - 8f * scale).roundToInt()
    y = (r + 8f * scale).roundToInt()
    shareButton.x = x.toFloat()
    shareButton.y = y.toFloat()

    startButton.x = width / 2f - startButton.width / 2
    startButton.y = height - startButton.height - 40 * scale

    bottomPanel.x = 10 * scale
    bottomPanel.y = height - bottomPanel.height

    val padding = 4 * scale
    highScoreText.x = width / 2f
    highScoreText.y = height - padding
    highScoreText.pivotX = highScoreText.width / 2f
    highScoreText.pivotY = highScoreText.height

    foot.trackPosition(width / 2f, height - foot.getSprite().height)
  }

  fun playSound(name: String, volume: Float, x: Float) {
    val scene = view.screen.audio().soundPlayer()
    if (scene == null) return
    // The pan maps x across the width to the range -1 to 1, so x = width / 4 gives -0.5, and NaN
    // means centred.
    val panX = if (!x.isNaN()) (x / width * 2 - 1) else 0f
    val volume = volume * 1f
    // Sound names are looked up under "core/", and nothing plays when no sound player is
    // available.
    scene.play("core/$name", volume, panX, 0)
  }

  companion object
}
