/*
 * Builds the look of the weather UI's controls. At construction it turns atlas regions into
 * density-scaled nine-patch and three-slice shapes, creates six sized text styles, and registers
 * one initializer object per style key through register or derive. When a control is styled, the
 * matching initializer's configure casts the Container to the control type it expects and assigns
 * skins, paddings, hit sizes and text styles. Most skins bind alpha and color to named keys such
 * as "backgroundAlpha" and "darkBackgroundColor", while a few set fixed values. Sizes are
 * multiplied by scale, and many branches depend on the ChatLauncher checks isCompact, isLarge and
 * isXLarge.
 */
package app.weatherui

import f3.f0_2
import app.header.HeaderView
import app.ninepatch.NinePatch
import app.ninepatch.ThreeSlice
import app.timebar.TimeBar
import app.phone.LandscapePanel
import app.weather.WeatherStage
import app.weather.ui.InspectorPanel
import layout.NineSliceImage as NinePatchBox
import layout.ThreeSliceImage as ThreeSliceBox
import ui.Clip
import controls.ClipBase
import ui.Container
import ui.Skin
import controls.StyleBase
import controls.UiManager
import copyright.CopyrightBar
import welralor.BreadcrumbBar as CrumbBar
import p5.Debug
import device.ChatLauncher
import forecast.DayTile
import forecast.DualStateSkin
import forecast.ForecastPanel
import inspector.InspectorFolder
import i18n.Localization
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Graphics
import rs.lib.mp.pixi.PointMapper
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.ReservedTextureAtlas
import rs.lib.mp.pixi.TextureImage
import rs.lib.mp.ui.Panel
import rs.lib.mp.ui.Tooltip
import rs.lib.mp.ui.TooltipPointer
import text.TextFactory
import text.TextStyle
import toolbar.LocationButton
import toolbar.TopBar
import t3.MathUtil
import weather.ui.WeatherStatePanel
import weatherpanel.WeatherPanel

/**
 * Holds the UiManager for density, colors and the stage. The shape and texture fields below are
 * assigned in the init block at the end of the class. The initializer objects are created there
 * only after those assignments, so their configure methods see filled fields.
 */
open class SkinStyles(private val uiManager: UiManager) : StyleBase() {
    /**
     * Nine-patch over the "round-rect" region. Most rounded backgrounds wrap it in a fresh
     * NinePatchBox, so each control gets its own box around this one shared NinePatch.
     */
    protected val roundRect: NinePatch
    /**
     * Flat "rect" region used for dark backgrounds and for day tiles that get no rounded shape.
     */
    private var rectTexture: PointMapper
    protected val roundTab: NinePatch
    protected val roundTabInverted: NinePatch
    protected val roundRectInverted: NinePatch
    /**
     * Horizontal three-slice for the live button; its slice sizes differ between compact and other
     * screens.
     */
    protected val liveButton: ThreeSlice
    protected val timeStripe: ThreeSlice
    /**
     * Cursor regions for the time bar. TimeBarInit wraps them in new TextureImages per control,
     * and the protected getters further down expose them to subclasses.
     */
    private val cursorTexture: PointMapper
    private val cursorShadowTexture: PointMapper
    private val cursorDotTexture: PointMapper
    private val cursorGlowTexture: PointMapper

    /**
     * Left empty; all setup in this class runs from the init block.
     */
    override fun onReady() {
    }

    /**
     * Derived from "RsButton" in init. It applies the shared button geometry, then adds a dark
     * skin whose base alpha is 0 and a focus skin as the body.
     */
    private inner class RsButtonTransparentInit : StyleBase.StyleInit() {
        override fun configure(pObj: Container) {
            // A control of any other type makes this cast throw ClassCastException; the same holds
            // for the cast in each initializer below.
            val button = pObj as Clip
            applyBaseButtonStyle(button)
            button.backgroundSkin = createTransparentDarkSkin()
            button.bodySkin = createFocusedSkin()
        }
    }

    /**
     * Base style for "RsButton", from which several button keys are derived in init; it is open so
     * subclasses can extend it.
     */
    protected open inner class RsButtonInit : StyleBase.StyleInit() {
        override fun configure(control: Container) {
            val button = control as Clip
            applyBaseButtonStyle(button)
            button.backgroundSkin = createFrameSkin()
        }
    }

    private inner class NanoMonitorInit : StyleBase.StyleInit() {
        override fun configure(control: Container) {
            // Casts to ClipBase but stores the result as a Clip; apart from the accentStyle text,
            // the setup matches RsButtonInit.
            val button: Clip = control as ClipBase
            applyBaseButtonStyle(button)
            button.backgroundSkin = createFrameSkin()
            button.setTextStyle(accentStyle)
        }
    }

    /**
     * Serves both the "AppLandscapePanel" and "WallpaperLandscapePanel" keys, each registered with
     * its own instance.
     */
    protected inner class AppLandscapePanelInit : StyleBase.StyleInit() {
        override fun configure(pObj: Container) {
            val landscapePanel = pObj as LandscapePanel
            landscapePanel.backgroundSkin = createBackgroundSkin()
        }
    }

    /**
     * Same as TopBarRoundButtonInit except that the light background skin gets a base alpha of 0.
     */
    protected open inner class TransparentRoundButtonInit : StyleBase.StyleInit() {
        override fun configure(pObj: Container) {
            val button = pObj as Clip
            styleSelected(button)
            val skin = createLightBackgroundSkin()
            skin.setBaseAlpha(0.0f)
            button.backgroundSkin = skin
        }
    }

    protected open inner class TopBarRoundButtonInit : StyleBase.StyleInit() {
        override fun configure(control: Container) {
            val button = control as Clip
            styleSelected(button)
            button.backgroundSkin = createLightBackgroundSkin()
        }
    }

    /**
     * Square button with equal padding on all sides, a fixed hit size and a focus skin as its
     * body.
     */
    private inner class TvButtonInit : StyleBase.StyleInit() {
        override fun configure(control: Container) {
            val button = control as Clip
            applyBaseButtonStyle(button)
            // Reads the scale getter once, since each read calls uiManager.getDensity(). At scale
            // 2 the padding is 8 on every side and the hit area is 106 by 106.
            val scale = scale
            val pad = 4 * scale
            button.paddingLeft = pad
            button.paddingTop = pad
            button.paddingRight = pad
            button.paddingBottom = pad
            val s = 53 * scale
            button.hitWidth = s
            button.hitHeight = s
            button.setTextStyle(bodyStyle)
            button.backgroundSkin = createBackgroundSkin()
            button.bodySkin = createFocusedSkin()
            button.isFocusable = true
        }
    }

    /**
     * Starts from the base button style and then overrides it with a taller minimum, larger
     * padding and fixed skin colors. At scale 1.5 the minimum height is 90 and the padding is 12,
     * 12, 24, 24 (left, top, right, bottom).
     */
    private inner class GameButtonInit : StyleBase.StyleInit() {
        override fun configure(control: Container) {
            val button = control as Clip
            applyBaseButtonStyle(button)
            button.minHeight = 60 * scale
            val ox = 8f
            val oy = 8f
            val pad = 16f
            button.paddingLeft = ox * scale
            button.paddingTop = oy * scale
            button.paddingRight = pad * scale
            button.paddingBottom = pad * scale
            // Clears the "alpha" and "color" keys that applyBaseButtonStyle set; the skin below
            // uses fixed values instead.
            button.setAlphaProperty(null)
            button.setColorProperty(null)
            val label = TextFactory.createField(bodyStyle)
            label.setMultColor(16777215)
            label.alpha = 1.0f
            button.setLabel(label)
            val skin = Skin(NinePatchBox(roundRect))
            skin.name = "skin"
            skin.setBaseAlpha(0.8f)
            skin.setBaseColor(1130351)
            skin.setDarkColor(1130351)
            skin.setDarkAlpha(0.6f)
            button.backgroundSkin = skin
        }
    }

    /**
     * Round-rect skin with fixed values: full base alpha and 0.8 dark alpha. No label is created,
     * so the text keeps the bodyStyle set by applyBaseButtonStyle.
     */
    private inner class ActionButtonInit : StyleBase.StyleInit() {
        override fun configure(control: Container) {
            val button = control as Clip
            applyBaseButtonStyle(button)
            button.setAlphaProperty(null)
            button.setColorProperty(null)
            val skin = Skin(NinePatchBox(roundRect))
            skin.name = "skin"
            skin.setBaseAlpha(1.0f)
            skin.setBaseColor(414096)
            skin.setDarkAlpha(0.8f)
            button.backgroundSkin = skin
        }
    }

    /**
     * Does not call applyBaseButtonStyle. Only left and top padding are set here, so right and
     * bottom padding keep whatever values the button already has.
     */
    private inner class LiveButtonInit : StyleBase.StyleInit() {
        override fun configure(control: Container) {
            val b = control as Clip
            val stage = WeatherStage.getInstance().reservedAtlas
            val up = ThreeSliceBox(liveButton)
            up.name = "liveButtonBody"
            // In right-to-left locales the slice box is flipped horizontally. The hover body gets
            // the same flip further down, and setMirrored mirrors the button itself.
            if (Localization.rtl) {
                up.scaleX = -1.0f
            }
            val upSkin = Skin(up)
            upSkin.name = "skin"
            val skin = upSkin
            skin.setAlphaProperty("backgroundAlpha")
            skin.setColorProperty("backgroundColor")
            skin.setDarkAlphaProperty("darkBackgroundAlpha")
            skin.setDarkColorProperty("darkBackgroundColor")
            b.setAlphaProperty("alpha")
            b.setColorProperty("color")
            // This second name replaces "skin", so the skin ends up named "liveButton upSkin".
            upSkin.name = "liveButton upSkin"
            b.backgroundSkin = upSkin
            val hoverBody = ThreeSliceBox(liveButton)
            if (Localization.rtl) {
                hoverBody.scaleX = -1.0f
            }
            hoverBody.name = "liveButtonBody"
            val hoverSkin = Skin(hoverBody)
            hoverSkin.name = "skin"
            hoverSkin.setBaseAlpha(1.0f)
            hoverSkin.setColorProperty("focusColor")
            hoverSkin.setDarkAlpha(1.0f)
            b.bodySkin = hoverSkin
            b.isFocusable = true
            // toInt truncates toward zero, so the radius is a whole number: 6 at scale 1, and 10
            // at scale 1.75 (10.5 truncated).
            b.setCornerRadius((6 * scale).toInt().toFloat())
            // Compact screens get no left or top padding and an icon padding of 12 by 8 times
            // scale. Other screens get a padding of 10 times scale truncated (17 at scale 1.75)
            // and an icon padding of 20 times scale.
            if (ChatLauncher.isCompact()) {
                b.paddingLeft = 0.0f * scale
                b.paddingTop = 0.0f * scale
                b.iconPaddingX = 12 * scale
                b.iconPaddingY = 8 * scale
            } else {
                b.paddingLeft = (10.0f * scale).toInt().toFloat()
                b.paddingTop = (10.0f * scale).toInt().toFloat()
                b.iconPaddingX = 20.0f * scale
                b.iconPaddingY = 20.0f * scale
            }
            val textStyle = if (ChatLauncher.isCompact()) accentStyle else bodyStyle
            val label = TextFactory.createField(textStyle)
            b.setLabel(label)
            // The hit size is truncated like the radius. At scale 1.5 it is 105 by 52, with 52.5
            // truncated.
            b.hitWidth = (70 * scale).toInt().toFloat()
            b.hitHeight = (35 * scale).toInt().toFloat()
            b.minWidth = 30 * scale
            b.minHeight = 75 * scale
            b.icon = TextureImage(stage.findRegion("live-rewind"))
            b.setMirrored(Localization.rtl)
            b.iconColor = 16777215
            b.iconOffset = 0
        }
    }

    /**
     * The background is the "small-circle" image bound to the background keys, and
     * "small-close-icon" is the icon. No base button geometry is applied here.
     */
    private inner class CloseButtonInit : StyleBase.StyleInit() {
        override fun configure(control: Container) {
            val b = control as Clip
            val skin: Skin = Skin(WeatherStage.getInstance().reservedAtlas.getImage("small-circle"))
            skin.setAlphaProperty("backgroundAlpha")
            skin.setColorProperty("backgroundColor")
            b.backgroundSkin = skin
            b.setAlphaProperty("alpha")
            b.setColorProperty("color")
            b.icon = WeatherStage.getInstance().reservedAtlas.getImage("small-close-icon")
        }
    }

    /**
     * Round-rect skin bound to both the base and the dark background keys. The focused skin is a
     * fresh one built with createFocusedSkin's default round-rect body.
     */
    private inner class LocationButtonInit : StyleBase.StyleInit() {
        override fun configure(control: Container) {
            val b = control as LocationButton
            b.setAlphaProperty("alpha")
            b.setColorProperty("color")
            val up = NinePatchBox(roundRect)
            up.name = "locationButtonBody"
            val skin = Skin(up)
            skin.name = "skin"
            skin.setAlphaProperty("backgroundAlpha")
            skin.setColorProperty("backgroundColor")
            skin.setDarkAlphaProperty("darkBackgroundAlpha")
            skin.setDarkColorProperty("darkBackgroundColor")
            b.backgroundSkin = skin
            b.focusedSkin = createFocusedSkin()
        }
    }

    private inner class TopBarInit : StyleBase.StyleInit() {
        override fun configure(control: Container) {
            (control as TopBar).backgroundSkin = createDarkBackgroundSkin()
        }
    }

    private inner class HeaderInit : StyleBase.StyleInit() {
        override fun configure(control: Container) {
            val header = control as HeaderView
            // 0 * scale is 0 for any density, so the header has no horizontal offset.
            header.offsetX = 0 * scale
            header.backgroundSkin = createDarkBackgroundSkin()
            header.setTextStyle(bodyStyle)
        }
    }

    /**
     * Casts to Panel, so any Panel subtype styled as "HeaderLocationButton" gets the dark skin
     * with base alpha 0.
     */
    private inner class HeaderLocationButtonInit : StyleBase.StyleInit() {
        override fun configure(control: Container) {
            (control as Panel).backgroundSkin = createTransparentDarkSkin()
        }
    }

    /**
     * Sets the circle background icon and the refresh icon from regions of the atlas, which is
     * reached through WeatherStage.getInstance() rather than getStage().
     */
    private inner class RefreshSwitchInit : StyleBase.StyleInit() {
        override fun configure(c: Container) {
            val s = c as RefreshSwitch
            val atlas = WeatherStage.getInstance().reservedAtlas
            s.setBackgroundIcon(TextureImage(atlas.getRegion("ic_circle_container_24dp")))
            s.setRefreshIcon(TextureImage(atlas.getRegion("ic_refresh_white_24dp")))
        }
    }

    private inner class TimeIndicatorInit : StyleBase.StyleInit() {
        override fun configure(control: Container) {
            val timeIndicator = control as TimeIndicator
            timeIndicator.backgroundSkin = createBackgroundSkin()
            // The alternate target is cleared. Margins of 4 times scale are set only off compact
            // screens, so compact indicators keep their existing margins.
            timeIndicator.setAltTarget(null)
            if (!ChatLauncher.isCompact()) {
                timeIndicator.setMarginX(scale * 4.0f)
                timeIndicator.setMarginY(scale * 4.0f)
            }
        }
    }

    private inner class RsSkinnedContainerInit : StyleBase.StyleInit() {
        override fun configure(pObj: Container) {
            (pObj as Panel).backgroundSkin = createBackgroundSkin()
        }
    }

    private inner class RsTooltipInit : StyleBase.StyleInit() {
        override fun configure(pObj: Container) {
            val tt = pObj as Tooltip
            val pointerRgn = WeatherStage.getInstance().reservedAtlas.findRegion("tooltip-pointer")
            val pointerTex = TextureImage(pointerRgn)
            // Puts the pivot at the horizontal centre: a pointer 20 pixels wide gets pivotX 10.
            pointerTex.pivotX = pointerTex.width / 2.0f
            tt.setPointer(TooltipPointer(pointerTex, NinePatchBox(roundRect)))
            // The highlight color is read from the UiManager each time a tooltip is configured,
            // not once at construction.
            val color = uiManager.getColor("highlightColor")
            tt.setTextStyle(accentStyle)
            tt.setHighlightColor(color)
        }
    }

    /**
     * The skin goes to bodySkin rather than backgroundSkin, and it binds both the base and the
     * dark background keys.
     */
    private inner class InspectorFolderInit : StyleBase.StyleInit() {
        override fun configure(control: Container) {
            val folder = control as InspectorFolder
            val skin = Skin(NinePatchBox(roundRect))
            skin.name = "skin"
            val skin2 = skin
            skin2.setAlphaProperty("backgroundAlpha")
            skin2.setColorProperty("backgroundColor")
            skin2.setDarkAlphaProperty("darkBackgroundAlpha")
            skin2.setDarkColorProperty("darkBackgroundColor")
            folder.bodySkin = skin
        }
    }

    /**
     * Phone inspector text: accentStyle for titles and values, the caption and hint styles, and a
     * fixed text color.
     */
    private inner class PhoneInspectorInit : StyleBase.StyleInit() {
        override fun configure(control: Container) {
            val inspector = control as WeatherPanel
            inspector.setTitleStyle(accentStyle)
            inspector.setValueStyle(accentStyle)
            inspector.setCaptionStyle(captionStyle)
            inspector.setHintStyle(hintStyle)
            inspector.setTextColor(16777215)
        }
    }

    /**
     * Repeats the whole PhoneInspector setup, then adds a round-rect background bound only to the
     * base background keys, with no dark keys. It is derived under the name "background".
     */
    private inner class PhoneInspectorBackgroundInit : StyleBase.StyleInit() {
        override fun configure(control: Container) {
            val inspector = control as WeatherPanel
            inspector.setTitleStyle(accentStyle)
            inspector.setValueStyle(accentStyle)
            inspector.setCaptionStyle(captionStyle)
            inspector.setHintStyle(hintStyle)
            inspector.setTextColor(16777215)
            val skin = Skin(NinePatchBox(roundRect))
            val skin2 = skin
            skin2.setAlphaProperty("backgroundAlpha")
            skin2.setColorProperty("backgroundColor")
            skin2.name = "skin"
            inspector.background = skin
        }
    }

    /**
     * Unlike the phone inspector, titles use bodyStyle, and no hint style or text color is set.
     */
    private inner class ClassicInspectorInit : StyleBase.StyleInit() {
        override fun configure(control: Container) {
            val inspector = control as InspectorPanel
            inspector.setTitleStyle(bodyStyle)
            inspector.setValueStyle(accentStyle)
            inspector.setCaptionStyle(captionStyle)
        }
    }

    /**
     * Repeats the ClassicInspector setup and adds a round-rect background bound only to the base
     * background keys.
     */
    private inner class ClassicInspectorBackgroundInit : StyleBase.StyleInit() {
        override fun configure(control: Container) {
            val inspector = control as InspectorPanel
            inspector.setTitleStyle(bodyStyle)
            inspector.setValueStyle(accentStyle)
            inspector.setCaptionStyle(captionStyle)
            val skin = Skin(NinePatchBox(roundRect))
            val skin2 = skin
            skin2.setAlphaProperty("backgroundAlpha")
            skin2.setColorProperty("backgroundColor")
            skin2.name = "skin"
            inspector.background = skin
        }
    }

    private inner class WelraLorInit : StyleBase.StyleInit() {
        override fun configure(control: Container) {
            val bar = control as CrumbBar
            val atlas = WeatherStage.getInstance().reservedAtlas
            // Both crumb textures are fetched with requireRegion from the atlas.
            bar.setSelectedCrumbTexture(atlas.requireRegion("android-crumb-selected"))
            bar.setCrumbTexture(atlas.requireRegion("android-crumb"))
        }
    }

    private inner class CopyrightBarInit : StyleBase.StyleInit() {
        override fun configure(control: Container) {
            (control as CopyrightBar).setTextStyle(accentStyle)
        }
    }

    private inner class TimeBarInit : StyleBase.StyleInit() {
        override fun configure(control: Container) {
            val timeBar = control as TimeBar
            // On extra-large screens the today skin rounds its two top corners; on other screens
            // it is a plain round-rect box.
            val todayBackSkin =
                if (ChatLauncher.isXLarge()) {
                    val today = NinePatchBox(roundRect)
                    today.setCornerRounded(NinePatchBox.Anchor.Corner.TOP_LEFT, true)
                    today.setCornerRounded(NinePatchBox.Anchor.Corner.TOP_RIGHT, true)
                    Skin(today)
                } else {
                    Skin(NinePatchBox(roundRect))
                }
            todayBackSkin.name = "skin"
            todayBackSkin.setAlphaProperty("backgroundAlpha")
            todayBackSkin.setColorProperty("backgroundColor")
            timeBar.setTodaySkin(todayBackSkin)
            // The today back skin uses the inverted round rect and takes alpha and color from the
            // dark keys in both states.
            val todayFrontSkin = Skin(NinePatchBox(roundRectInverted))
            todayFrontSkin.name = "back"
            val skin = todayFrontSkin
            skin.setAlphaProperty("darkBackgroundAlpha")
            skin.setColorProperty("darkBackgroundColor")
            skin.setDarkAlphaProperty("darkBackgroundAlpha")
            skin.setDarkColorProperty("darkBackgroundColor")
            timeBar.setTodayBackSkin(todayFrontSkin)
            val tomorrow = NinePatchBox(roundRect)
            tomorrow.setCornerRounded(NinePatchBox.Anchor.Corner.TOP_LEFT, true)
            tomorrow.setCornerRounded(NinePatchBox.Anchor.Corner.TOP_RIGHT, true)
            tomorrow.setCornerRounded(NinePatchBox.Anchor.Corner.BOTTOM_LEFT, true)
            // The bottom-right corner is rounded only when the screen is not extra-large; the
            // other three corners are always rounded.
            tomorrow.setCornerRounded(NinePatchBox.Anchor.Corner.BOTTOM_RIGHT, !ChatLauncher.isXLarge())
            val tomorrowSkin = Skin(tomorrow)
            tomorrowSkin.name = "skin"
            val skin2 = tomorrowSkin
            skin2.setAlphaProperty("backgroundAlpha")
            // Alpha comes from the base key, but color comes from the dark key.
            skin2.setColorProperty("darkBackgroundColor")
            timeBar.setTomorrowSkin(tomorrowSkin)
            // Compact values are set first, then replaced on other screens. At scale 1.5 the
            // compact height is 96 and the margin 37 (37.5 floored), while other screens get 127
            // (127.5 floored) and 60. The bar height is 6 in both cases.
            var height = kotlin.math.floor(64 * scale)
            timeBar.setLeftMargin(kotlin.math.floor(25 * scale))
            timeBar.setBarHeight(kotlin.math.floor(4.0f * scale))
            if (!ChatLauncher.isCompact()) {
                height = kotlin.math.floor(85 * scale)
                timeBar.setLeftMargin(kotlin.math.floor(40 * scale))
                timeBar.setBarHeight(kotlin.math.floor(4.0f * scale))
            }
            timeBar.height = height
            val ruler = ThreeSliceBox(timeStripe)
            ruler.name = "timeStripe"
            timeBar.ruler.addStripe(ruler)
            // The ruler is 15 times scale tall on compact screens and 20 times scale elsewhere.
            val rulerHeight = if (ChatLauncher.isCompact()) 15 * scale else 20 * scale
            timeBar.ruler.height = rulerHeight
            val cursor = timeBar.cursor
            cursor.setCursorTexture(TextureImage(cursorTexture))
            cursor.setCursorShadowTexture(TextureImage(cursorShadowTexture))
            cursor.setCursorBodyTexture(TextureImage(cursorTexture))
            cursor.setCursorGlowTexture(TextureImage(cursorGlowTexture))
            // layout() runs only after all four cursor textures are set.
            cursor.layout()
            val hourGrid = timeBar.hourGrid
            hourGrid.setLabelStyle(bodyStyle)
            val h = 24 * scale
            // The compact hour grid height is 21.5 times scale and is not floored: 43 at scale 2,
            // against 48 elsewhere.
            hourGrid.height = if (ChatLauncher.isCompact()) 21.5f * scale else h
            timeBar.ruler.setRulerStyle(rulerStyle)
        }
    }

    private inner class LandscapeActionsContainerInit : StyleBase.StyleInit() {
        override fun configure(control: Container) {
            (control as LandscapeActionsContainer).backgroundSkin = createBackgroundSkin()
        }
    }

    private inner class ForecastPanelInit : StyleBase.StyleInit() {
        override fun configure(control: Container) {
            val panel = control as ForecastPanel
            // Fixed text color at 0.55 alpha; no skin is set for the panel.
            panel.setTextColor(8224125)
            panel.setTextAlpha(0.55f)
        }
    }

    private inner class DayTileInit : StyleBase.StyleInit() {
        override fun configure(control: Container) {
            val tile = control as DayTile
            // The background comes from createTileSkin, whose base and dark keys are swapped
            // relative to the head skin built next.
            tile.backgroundSkin = createTileSkin(tile)
            // Head: the round tab bound to the base background keys in both the base and dark
            // states.
            val front = NinePatchBox(roundTab)
            val head = Skin(front)
            head.name = "front"
            val skin = head
            skin.setAlphaProperty("backgroundAlpha")
            skin.setColorProperty("backgroundColor")
            skin.setDarkAlphaProperty("backgroundAlpha")
            skin.setDarkColorProperty("backgroundColor")
            val back = NinePatchBox(roundTabInverted)
            // On extra-large screens the inverted tab loses the corner at the row's outer edge:
            // top-left on a row start, top-right on a row end. A tile flagged as both takes only
            // the row-start branch.
            if (ChatLauncher.isXLarge()) {
                if (tile.isRowStart) {
                    back.setCornerEnabled(NinePatchBox.Anchor.Corner.TOP_LEFT, false)
                } else if (tile.isRowEnd) {
                    back.setCornerEnabled(NinePatchBox.Anchor.Corner.TOP_RIGHT, false)
                }
            }
            val body = Skin(back)
            body.name = "back"
            val headSkin = body
            headSkin.setAlphaProperty("darkBackgroundAlpha")
            headSkin.setColorProperty("darkBackgroundColor")
            headSkin.setDarkAlphaProperty("darkBackgroundAlpha")
            headSkin.setDarkColorProperty("darkBackgroundColor")
            // Joins head and back into one skin named "skin" for the tile.
            val skin2 = DualStateSkin(head, body)
            skin2.name = "skin"
            tile.setSkin(skin2)
            // When Debug.disableFocus is set, no focused skin or tint is assigned, so both keep
            // their earlier values.
            val disableFocus = Debug.disableFocus
            if (!disableFocus) {
                val front2 = NinePatchBox(roundTab)
                val back2 = Skin(front2)
                back2.name = "frontFocusedSkin"
                val body2 = back2
                body2.setBaseAlpha(1.0f)
                body2.setColorProperty("focusColor")
                body2.setDarkAlpha(1.0f)
                val front3 = NinePatchBox(roundTabInverted)
                // Applies the same corner rule as the unfocused back skin above, so both backs
                // have the same shape.
                if (ChatLauncher.isXLarge()) {
                    if (tile.isRowStart) {
                        front3.setCornerEnabled(NinePatchBox.Anchor.Corner.TOP_LEFT, false)
                    } else if (tile.isRowEnd) {
                        front3.setCornerEnabled(NinePatchBox.Anchor.Corner.TOP_RIGHT, false)
                    }
                }
                val front4 = Skin(front3)
                front4.name = "backFocusedSkin"
                val front5 = front4
                front5.setAlphaProperty("darkBackgroundAlpha")
                front5.setColorProperty("darkBackgroundColor")
                val skin3 = DualStateSkin(back2, front4)
                skin3.name = "skin"
                tile.focusedSkin = skin3
                tile.tint = 16777215
            }
            tile.setTitleStyle(accentStyle)
            tile.setBodyStyle(bodyStyle)
        }
    }

    private inner class DayTileSeparatorInit : StyleBase.StyleInit() {
        // Always ends in a NullPointerException; the separator is never styled.
        override fun configure(control: Container) {
            f0_2.a(control)
            createDarkBackgroundSkin()
            throw NullPointerException()
        }
    }

    private inner class WeatherStatePanelInit : StyleBase.StyleInit() {
        override fun configure(control: Container) {
            (control as WeatherStatePanel).backgroundSkin = createBackgroundSkin()
        }
    }

    /**
     * Styled like a button but not interactive: accentStyle text, an 8-times-scale gap and fixed
     * skin colors. Clearing the alpha and color keys drops those set by applyBaseButtonStyle.
     */
    private inner class MessageLabelInit : StyleBase.StyleInit() {
        override fun configure(c: Container) {
            val b = c as Clip
            applyBaseButtonStyle(b)
            b.setTextStyle(accentStyle)
            b.setGap(8.0f * scale)
            b.setAlphaProperty(null)
            b.setColorProperty(null)
            val skin = Skin(NinePatchBox(roundRect))
            skin.name = "skin"
            skin.setBaseAlpha(0.8f)
            skin.setBaseColor(4016727)
            skin.setDarkAlpha(1.0f)
            b.backgroundSkin = skin
            b.isInteractive = false
        }
    }

    /**
     * Checks extra-large first, then non-compact, and falls back to compact. At scale 2 the three
     * cases give 52, 48 and 32.
     */
    private fun getAmPmSize(): Int {
        return if (ChatLauncher.isXLarge()) {
            MathUtil.round(26 * scale)
        } else if (!ChatLauncher.isCompact()) {
            MathUtil.round(24 * scale)
        } else {
            MathUtil.round(16 * scale)
        }
    }

    /**
     * Large and extra-large screens share 21, and every other screen gets 18, times scale. At
     * scale 2 that is 42 or 36.
     */
    private fun getMediumSize(): Int {
        return if (!ChatLauncher.isLarge() && !ChatLauncher.isXLarge()) {
            MathUtil.round(18 * scale)
        } else {
            MathUtil.round(21 * scale)
        }
    }

    /**
     * 15 on compact screens and 17 otherwise, times scale; at scale 2 this gives 30 or 34.
     */
    private fun getSmallSize(): Int {
        return if (ChatLauncher.isCompact()) {
            MathUtil.round(15 * scale)
        } else {
            MathUtil.round(17 * scale)
        }
    }

    /**
     * 43 on compact screens and 50 otherwise, times scale; at scale 2 this gives 86 or 100.
     */
    protected fun getHugeSize(): Int {
        return if (ChatLauncher.isCompact()) {
            MathUtil.round(43 * scale)
        } else {
            MathUtil.round(50 * scale)
        }
    }

    /**
     * 12 on compact screens and 18 otherwise, times scale; at scale 2 this gives 24 or 36.
     */
    protected fun getSmallTimeSize(): Int {
        return if (ChatLauncher.isCompact()) {
            MathUtil.round(12 * scale)
        } else {
            MathUtil.round(18 * scale)
        }
    }

    /**
     * Extra-large is checked before compact, so an extra-large screen gets 35 even where isCompact
     * would also be true. At scale 2 the three cases give 70, 84 and 58.
     */
    protected fun getLargeSize(): Int {
        return if (ChatLauncher.isXLarge()) {
            MathUtil.round(35 * scale)
        } else {
            if (!ChatLauncher.isCompact()) {
                MathUtil.round(42 * scale)
            } else {
                MathUtil.round(29 * scale)
            }
        }
    }

    /**
     * Round-button setup kept apart from applyBaseButtonStyle. It sets no padding, raises the hit
     * size on large or extra-large screens, uses a focus skin drawn on a Graphics instead of the
     * round rect, and adds a bordered selected skin. At scale 1.5 the hit area is 54, or 81 on
     * those screens.
     */
    private fun styleSelected(button: Clip) {
        button.minWidth = 44.0f * scale
        button.minHeight = 44.0f * scale
        button.setAlphaProperty("alpha")
        button.setColorProperty("color")
        var hit = kotlin.math.floor(36.0f * scale)
        if (ChatLauncher.isLarge() || ChatLauncher.isXLarge()) {
            hit = kotlin.math.floor(54.0f * scale)
        }
        val bodySkin = createFocusedSkin(Graphics())
        button.bodySkin = bodySkin
        val selectedSkin = createSelectedSkin()
        selectedSkin.name = "selected"
        button.selectedSkin = selectedSkin
        button.isFocusable = true
        button.hitWidth = hit
        button.hitHeight = hit
        button.setTextStyle(accentStyle)
    }

    /**
     * Not cached: each read calls uiManager.getDensity(). Values computed in init use the density
     * at construction, while configure calls use the density at styling time.
     */
    protected val scale: Float
        get() = uiManager.getDensity()

    /**
     * Casts the UiManager's stage to WeatherStage, so any other stage type throws
     * ClassCastException. Every region read in init goes through this getter.
     */
    fun getStage(): ReservedTextureAtlas {
        return (uiManager.getStage() as WeatherStage).reservedAtlas
    }

    fun getUiManager(): UiManager {
        return uiManager
    }

    /**
     * This getter and the two after it expose the cursor textures to subclasses.
     */
    protected val cursorShadow: PointMapper
        get() = cursorShadowTexture

    protected val cursor: PointMapper
        get() = cursorTexture

    protected val cursorGlow: PointMapper
        get() = cursorGlowTexture

    /**
     * The default argument builds a new round-rect box on every call, so each focus skin gets its
     * own body. Base and dark alpha are fixed at 1, and the color comes from the "focusColor" key.
     */
    protected fun createFocusedSkin(body: DisplayObject = NinePatchBox(roundRect)): Skin {
        val skin = Skin(body)
        skin.name = "skin"
        skin.setBaseAlpha(1.0f)
        skin.setColorProperty("focusColor")
        skin.setDarkAlpha(1.0f)
        return skin
    }

    /**
     * Shared geometry for most buttons: left and top padding of 4 times scale, right and bottom
     * padding of 8, a minimum of 44 by 44, bodyStyle text and the "alpha" and "color" keys.
     * Initializers that call it first may override any of these afterwards.
     */
    protected fun applyBaseButtonStyle(b: Clip) {
        val ox = 4.0f
        val oy = 4.0f
        val pad = 8.0f
        b.paddingLeft = ox * scale
        b.paddingTop = oy * scale
        b.paddingRight = pad * scale
        b.paddingBottom = pad * scale
        b.setCornerRadius(6 * scale)
        b.minWidth = 44.0f * scale
        b.minHeight = 44.0f * scale
        b.setTextStyle(bodyStyle)
        b.setAlphaProperty("alpha")
        b.setColorProperty("color")
        b.setCornerRadius(0.0f)
        // Unlike styleSelected, only isLarge() raises the hit size here, so an extra-large screen
        // that is not large keeps the 36-times-scale hit area. At scale 2 that is 72, or 108 when
        // large.
        var hit = kotlin.math.floor(36.0f * scale)
        if (ChatLauncher.isLarge()) {
            hit = kotlin.math.floor(54.0f * scale)
        }
        b.hitWidth = hit
        b.hitHeight = hit
    }

    /**
     * The border is 2 times scale, replaced by 4 times scale on large screens. Alpha and color
     * follow the button's own "alpha" and "color" keys rather than the background keys.
     */
    private fun createSelectedSkin(): Skin {
        val graphics = Graphics()
        graphics.setBorderWidth(2.0f * scale)
        if (ChatLauncher.isLarge()) {
            graphics.setBorderWidth(4.0f * scale)
        }
        val skin = Skin(graphics)
        skin.name = "skin"
        skin.setAlphaProperty("alpha")
        skin.setColorProperty("color")
        return skin
    }

    /**
     * Round-rect skin named "skin" and bound to both the base and the dark background keys.
     */
    private fun createFrameSkin(): Skin {
        val skin = Skin(NinePatchBox(roundRect))
        skin.name = "skin"
        skin.setAlphaProperty("backgroundAlpha")
        skin.setColorProperty("backgroundColor")
        skin.setDarkAlphaProperty("darkBackgroundAlpha")
        skin.setDarkColorProperty("darkBackgroundColor")
        return skin
    }

    /**
     * Has the same bindings as createFrameSkin, but the skin is left unnamed and returned as a
     * DisplayObject.
     */
    private fun createBackgroundSkin(): DisplayObject {
        val skin = Skin(NinePatchBox(roundRect))
        val rgn = skin
        rgn.setAlphaProperty("backgroundAlpha")
        rgn.setColorProperty("backgroundColor")
        rgn.setDarkAlphaProperty("darkBackgroundAlpha")
        rgn.setDarkColorProperty("darkBackgroundColor")
        return skin
    }

    /**
     * Has the same bindings as createFrameSkin, but it is drawn on a Graphics instead of the
     * round-rect nine-patch.
     */
    private fun createLightBackgroundSkin(): Skin {
        val skin = Skin(Graphics())
        skin.name = "skin"
        val rgn = skin
        rgn.setAlphaProperty("backgroundAlpha")
        rgn.setColorProperty("backgroundColor")
        rgn.setDarkAlphaProperty("darkBackgroundAlpha")
        rgn.setDarkColorProperty("darkBackgroundColor")
        return skin
    }

    /**
     * Flat rect skin whose base state follows the dark keys, while its dark state uses a fixed
     * alpha of 1 and a fixed color.
     */
    protected fun createDarkBackgroundSkin(): DisplayObject {
        val skin = Skin(TextureImage(rectTexture))
        skin.name = "skin"
        skin.setAlphaProperty("darkBackgroundAlpha")
        skin.setColorProperty("darkBackgroundColor")
        skin.setDarkAlpha(1.0f)
        skin.setDarkColor(16711680)
        return skin
    }

    /**
     * Flat rect bound to the dark keys in both states, with the base alpha also set to 0. It is
     * used by the transparent button and the header location button.
     */
    protected fun createTransparentDarkSkin(): Skin {
        val skin = Skin(TextureImage(rectTexture))
        skin.setAlphaProperty("darkBackgroundAlpha")
        skin.setColorProperty("darkBackgroundColor")
        skin.setBaseAlpha(0.0f)
        skin.setDarkAlphaProperty("darkBackgroundAlpha")
        skin.setDarkColorProperty("darkBackgroundColor")
        return skin
    }

    // Row-edge tiles on extra-large screens get a rounded box, all others a plain rect.
    protected fun createTileSkin(tile: DayTile): DisplayObject {
        // Stays null unless the screen is extra-large and the tile starts or ends a row; if both
        // flags are set, the row start wins. A row start leaves only top-left unrounded, and a row
        // end leaves only top-right unrounded.
        var back: NinePatchBox? = null
        if (ChatLauncher.isXLarge()) {
            if (tile.isRowStart) {
                back = NinePatchBox(roundRect)
                back.setCornerRounded(NinePatchBox.Anchor.Corner.TOP_RIGHT, true)
                back.setCornerRounded(NinePatchBox.Anchor.Corner.BOTTOM_LEFT, true)
                back.setCornerRounded(NinePatchBox.Anchor.Corner.BOTTOM_RIGHT, true)
            } else if (tile.isRowEnd) {
                back = NinePatchBox(roundRect)
                back.setCornerRounded(NinePatchBox.Anchor.Corner.TOP_LEFT, true)
                back.setCornerRounded(NinePatchBox.Anchor.Corner.BOTTOM_LEFT, true)
                back.setCornerRounded(NinePatchBox.Anchor.Corner.BOTTOM_RIGHT, true)
            }
        }
        var tileSkin: Skin? = null
        val skin = back
        if (skin != null) {
            tileSkin = Skin(skin)
        }
        // Fallback for every other tile: a skin on the flat rect texture.
        if (tileSkin == null) {
            tileSkin = Skin(TextureImage(rectTexture))
        }
        tileSkin.name = "skin"
        val rgn = tileSkin
        // The base state takes the dark keys and the dark state takes the base keys, the reverse
        // of the binding used in createFrameSkin.
        rgn.setAlphaProperty("darkBackgroundAlpha")
        rgn.setColorProperty("darkBackgroundColor")
        rgn.setDarkAlphaProperty("backgroundAlpha")
        rgn.setDarkColorProperty("backgroundColor")
        return tileSkin
    }

    /**
     * Shapes and textures are built first, then the text styles, then the initializers, which read
     * these fields whenever they configure a control.
     */
    init {
        // The round-rect insets are not floored: at scale 1.5 the rectangle is 24, 24, 120, 120.
        var region = getStage().requireRegion("round-rect")
        roundRect = NinePatch(
            region, Rectangle(
                16.0f * scale, 16.0f * scale, 80.0f * scale, 80.0f * scale
            )
        )
        rectTexture = getStage().requireRegion("rect")
        region = getStage().requireRegion("round-tab")
        // The tab insets are floored: at scale 1.5 they are 36, 36, 79 (from 79.5) and 76 (from
        // 76.5).
        roundTab = NinePatch(
            region, Rectangle(
                kotlin.math.floor(24.0f * scale),
                kotlin.math.floor(24.0f * scale),
                kotlin.math.floor(53.0f * scale),
                kotlin.math.floor(51 * scale)
            )
        )
        region = getStage().requireRegion("round-tab-inverted")
        // Same as round-tab except that the last value is 46, which gives 69 at scale 1.5.
        roundTabInverted = NinePatch(
            region, Rectangle(
                kotlin.math.floor(24.0f * scale),
                kotlin.math.floor(24.0f * scale),
                kotlin.math.floor(53.0f * scale),
                kotlin.math.floor(46.0f * scale)
            )
        )
        region = getStage().requireRegion("round-rect-inverted")
        roundRectInverted = NinePatch(
            region, Rectangle(
                kotlin.math.floor(24.0f * scale),
                kotlin.math.floor(24.0f * scale),
                kotlin.math.floor(53.0f * scale),
                kotlin.math.floor(46.0f * scale)
            )
        )
        // Compact screens get a first slice of 19 and a second of 28 minus 19 = 9, times scale;
        // other screens get 23 and 17. At scale 2 that is 38 and 18, or 46 and 34.
        val lL = if (ChatLauncher.isCompact()) 19.0f else 23.0f
        val lW = if (ChatLauncher.isCompact()) 28.0f else 40.0f
        liveButton = ThreeSlice(
            getStage().requireRegion("live-button-up"), lL * scale, (lW - lL) * scale, "horizontal"
        )
        val region2 = getStage().requireRegion("time-stripe-round")
        timeStripe = ThreeSlice(region2, 14 * scale, 5 * scale)
        cursorTexture = getStage().requireRegion("cursor")
        cursorShadowTexture = getStage().requireRegion("cursor-shadow")
        cursorDotTexture = getStage().requireRegion("cursor-dot")
        cursorGlowTexture = getStage().requireRegion("cursor-glow")
        // Six text styles: small, medium, ampm and smallTime use the regular font, while large and
        // huge use the light font. Their sizes come from the size getters, so they are fixed at
        // the density and screen class seen during construction.
        var textStyle = TextStyle(FontFamilies.getRegularFont(), getSmallSize())
        textStyle.setStyleName("small")
        setSmallStyle(textStyle)
        textStyle = TextStyle(FontFamilies.getRegularFont(), getMediumSize())
        textStyle.setStyleName("medium")
        setMediumStyle(textStyle)
        textStyle = TextStyle(FontFamilies.getLightFont(), getLargeSize())
        textStyle.setStyleName("large")
        setLargeStyle(textStyle)
        textStyle = TextStyle(FontFamilies.getRegularFont(), getAmPmSize())
        textStyle.setStyleName("ampm")
        setAmPmStyle(textStyle)
        textStyle = TextStyle(FontFamilies.getRegularFont(), getSmallTimeSize())
        textStyle.setStyleName("smallTime")
        setSmallTimeStyle(textStyle)
        textStyle = TextStyle(FontFamilies.getLightFont(), getHugeSize())
        textStyle.setStyleName("huge")
        setHugeStyle(textStyle)
        // register binds an initializer to a key; derive also passes an existing key ("RsButton",
        // "PhoneInspector" or "ClassicInspector") as its base.
        register(RsButtonInit(), "RsButton")
        derive(RsButtonTransparentInit(), "RsButton", "RsButtonTransparent")
        register(NanoMonitorInit(), "NanoMonitor")
        register(HeaderLocationButtonInit(), "HeaderLocationButton")
        register(LocationButtonInit(), "LocationButton")
        register(TopBarInit(), "TopBar")
        register(HeaderInit(), "Header")
        register(RefreshSwitchInit(), "RefreshSwitch")
        register(TransparentRoundButtonInit(), "transparent-round-button")
        register(TopBarRoundButtonInit(), "round-button")
        derive(GameButtonInit(), "RsButton", "game-button")
        derive(ActionButtonInit(), "RsButton", "action-button")
        derive(LiveButtonInit(), "RsButton", "yo-live-button")
        derive(TvButtonInit(), "RsButton", "tv-button")
        derive(CloseButtonInit(), "RsButton", "close-button")
        derive(MessageLabelInit(), "RsButton", "message-label")
        register(RsTooltipInit(), "RsTooltip")
        register(RsSkinnedContainerInit(), "RsSkinnedContainer")
        register(TimeIndicatorInit(), "TimeIndicator")
        register(InspectorFolderInit(), "InspectorFolder")
        register(PhoneInspectorInit(), "PhoneInspector")
        // The derived key "background" is used under both inspector bases, and each call pairs it
        // with a different base.
        derive(PhoneInspectorBackgroundInit(), "PhoneInspector", "background")
        register(ClassicInspectorInit(), "ClassicInspector")
        derive(ClassicInspectorBackgroundInit(), "ClassicInspector", "background")
        register(WelraLorInit(), "CrumbBar")
        register(CopyrightBarInit(), "CopyrightBar")
        register(LandscapeActionsContainerInit(), "LandscapeActionsContainer")
        register(TimeBarInit(), "TimeBar")
        register(ForecastPanelInit(), "ForecastPanel")
        register(DayTileInit(), "DayTile")
        register(DayTileSeparatorInit(), "DayTileSeparator")
        register(WeatherStatePanelInit(), "WeatherStatePanel")
        register(AppLandscapePanelInit(), "AppLandscapePanel")
        // The same initializer class serves a second key here, with its own instance.
        register(AppLandscapePanelInit(), "WallpaperLandscapePanel")
    }

    companion object
}
