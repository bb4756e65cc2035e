/*
 * Loads a player skin image and draws it as a rotatable, animated box figure on a Compose canvas
 * through Skia. loadSkin returns the account skin, or else a fallback image read from a version
 * jar, and wraps it in LoadedSkin with the slim flag and a legacy flag for 32-pixel-tall images.
 * On each redraw, PlayerModel turns every body part into faces(): rotate() poses each corner, back
 * faces are dropped and a depth is recorded. The faces are then sorted and each is painted as a
 * texture cell warped by an affine matrix. A frame loop and a pointer handler share Compose state
 * (time, spin, mouse, waveAt) that the drawing lambda reads.
 */
package dnz.launcher

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import java.awt.image.BufferedImage
import java.io.File
import java.util.ArrayList
import java.util.zip.ZipFile
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.BlendMode
import org.jetbrains.skia.ColorFilter
import org.jetbrains.skia.FilterMipmap
import org.jetbrains.skia.FilterMode
import org.jetbrains.skia.Image
import org.jetbrains.skia.Matrix33
import org.jetbrains.skia.MipmapMode
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect

/** Loads the account's skin, falling back to the default Steve skin from the most recently modified version jar. */
suspend fun loadSkin(uuid: String?): LoadedSkin? = withContext(Dispatchers.IO) {
    // A null uuid, or a null result from Accounts.skin, falls back to defaultSkin with slim set to
    // false. If that also yields null, the whole function returns null.
    val (bitmap, slim) = uuid?.let { Accounts.skin(it) } ?: (defaultSkin() ?: return@withContext null) to false
    // A 32-pixel-tall image is flagged legacy, and PlayerModel then skips the overlay layers and
    // reuses the right-side limb textures.
    LoadedSkin(Image.makeFromBitmap(bitmap.toComposeImageBitmap().asSkiaBitmap()), slim, bitmap.height == 32)
}

/**
 * runCatching turns any exception, such as an unreadable jar or image, into null. Newest-modified
 * versions are tried first, so the first jar holding the entry wins.
 */
private fun defaultSkin(): BufferedImage? = runCatching {
    // listFiles gives null when the directory is missing; orEmpty makes that an empty loop, and
    // the result is null.
    val versions = File(GameLauncher.root, "versions").listFiles().orEmpty().sortedByDescending { it.lastModified() }
    for (version in versions) {
        val jar = File(version, "${version.name}.jar").takeIf { it.isFile } ?: continue
        val skin = ZipFile(jar).use { zip ->
            val entry = zip.getEntry("assets/minecraft/textures/entity/player/wide/steve.png") ?: return@use null
            // ImageIO.read returns null when no reader can decode the stream, which also lets the
            // loop continue.
            zip.getInputStream(entry).use { ImageIO.read(it) }
        }
        if (skin != null) return@runCatching skin
    }
    null
}.getOrNull()

/**
 * Rotates about the pivot: first pitch (about x, mixing y and z), then roll (about z), then yaw
 * (about y). Example: p=(1,0,0), pivot at the origin and yaw π/2 gives x3=0 and z=-1, so the
 * result is (0,0,-1).
 */
private fun rotate(p: Vec, pivot: Vec, pitch: Float, roll: Float, yaw: Float): Vec {
    var x = p.x - pivot.x; var y = p.y - pivot.y; var z = p.z - pivot.z
    val cy = cos(pitch); val sy = sin(pitch); val y1 = y * cy - z * sy; z = y * sy + z * cy; y = y1
    val cr = cos(roll); val sr = sin(roll); val x2 = x * cr - y * sr; y = x * sr + y * cr; x = x2
    val cw = cos(yaw); val sw = sin(yaw); val x3 = x * cw + z * sw; z = -x * sw + z * cw; x = x3
    return Vec(x + pivot.x, y + pivot.y, z + pivot.z)
}

/**
 * Emits the visible quads of one box. Each quad is given by its origin corner, the corner along
 * texture u and the corner along texture v. grow widens the box on every side so overlay layers
 * sit just outside the base layer.
 */
private fun faces(part: Part, pose: (Vec) -> Vec, out: MutableList<Face>) {
    val g = part.grow
    val x0 = part.x - g; val x1 = part.x + part.w + g
    val y0 = part.y - g; val y1 = part.y + part.h + g
    val z0 = part.z - g; val z1 = part.z + part.d + g
    val u = part.u; val v = part.v
    // The texture sizes come from tw/th/td rather than the geometric size, so a grown overlay
    // still samples the same texel cell.
    val w = part.tw; val h = part.th; val d = part.td
    fun add(a: Vec, b: Vec, c: Vec, tu: Int, tv: Int, tw: Int, th: Int, shade: Float) {
        val p0 = pose(a)
        val p1 = pose(b)
        val p3 = pose(c)
        // a runs along the texture v edge (p0→p3) and b along the u edge (p0→p1). Their cross
        // product's z sign tells which way the projected quad winds.
        val ax = p3.x - p0.x
        val ay = p3.y - p0.y
        val az = p3.z - p0.z
        val bx = p1.x - p0.x
        val by = p1.y - p0.y
        val bz = p1.z - p0.z
        // Skip faces turned away from the viewer.
        if (ax * by - ay * bx <= 0f) return
        // Average depth of the four corners; the fourth corner is p1 + p3 - p0.
        val depth = (p0.z + p1.z + p3.z + (p1.z + p3.z - p0.z)) / 4f
        // Only three corners are kept, and drawing treats the face as the parallelogram they span.
        out += Face(p0, p1, p3, tu, tv, tw, th, shade, depth)
    }
    // Front face (z1): texture cell at (u+d, v+d), w×h, full brightness.
    add(Vec(x0, y1, z1), Vec(x1, y1, z1), Vec(x0, y0, z1), u + d, v + d, w, h, 1f)
    // The side faces at x0 and x1 use the depth d as their texture width. They sit left and right
    // of the front cell.
    add(Vec(x0, y1, z0), Vec(x0, y1, z1), Vec(x0, y0, z0), u, v + d, d, h, 0.78f)
    add(Vec(x1, y1, z1), Vec(x1, y1, z0), Vec(x1, y0, z1), u + d + w, v + d, d, h, 0.78f)
    // Back face, found after both sides in the texture row: u + 2d + w.
    add(Vec(x1, y1, z0), Vec(x0, y1, z0), Vec(x1, y0, z0), u + 2 * d + w, v + d, w, h, 0.7f)
    // Top face in the first texture row. Its shade of 1.1 is clamped to 1 when drawn.
    add(Vec(x0, y1, z0), Vec(x1, y1, z0), Vec(x0, y1, z1), u + d, v, w, d, 1.1f)
    // Bottom face, right of the top cell and darkest.
    add(Vec(x0, y0, z1), Vec(x1, y0, z1), Vec(x0, y0, z0), u + d + w, v, w, d, 0.55f)
}

@Composable
fun PlayerModel(skin: LoadedSkin, animate: Boolean, modifier: Modifier = Modifier) {
    // Seconds since the frame loop began; it stays frozen while animate is false.
    var time by remember { mutableStateOf(0f) }
    var mouse by remember { mutableStateOf<Offset?>(null) }
    // Extra yaw in radians added by dragging. It decays toward zero whenever no drag is in
    // progress.
    var spin by remember { mutableStateOf(0f) }
    var dragging by remember { mutableStateOf(false) }
    // Starting at -10 puts (0+10)/1.6 = 6.25 past the wave window, so no wave plays at launch.
    var waveAt by remember { mutableStateOf(-10f) }
    // Eased gaze (yaw, pitch) carried across redraws. It is a plain array, so writing it while
    // drawing does not trigger recomposition.
    val look = remember { FloatArray(2) }
    // Keyed on animate, so turning animation off cancels this loop.
    LaunchedEffect(animate) {
        if (!animate) return@LaunchedEffect
        val start = withFrameNanos { it }
        var last = start
        while (true) {
            withFrameNanos { frame ->
                val dt = ((frame - last) / 1_000_000_000f).coerceAtMost(0.1f)
                last = frame
                time = (frame - start) / 1_000_000_000f
                if (!dragging) spin -= spin * minOf(1f, dt * 2.5f)
            }
        }
    }
    val paint = remember { Paint().apply { isAntiAlias = true } }
    val sampling = remember { FilterMipmap(FilterMode.NEAREST, MipmapMode.NONE) }
    Canvas(
        modifier = modifier.pointerInput(Unit) {
            awaitPointerEventScope {
                var pressed: Offset? = null
                var travel = 0f
                while (true) {
                    val event = awaitPointerEvent()
                    // Events that carry no pointer change are ignored.
                    val change = event.changes.firstOrNull() ?: continue
                    when (event.type) {
                        // travel adds up horizontal movement in pixels to tell a click apart from
                        // a drag.
                        PointerEventType.Press -> { pressed = change.position; travel = 0f; dragging = true }
                        PointerEventType.Release -> {
                            if (travel < 6f) waveAt = time // a click (not a drag) waves the arm
                            pressed = null; dragging = false
                        }
                        // Clearing the mouse sends the gaze target back to zero.
                        PointerEventType.Exit -> mouse = null
                        else -> {
                            val previous = mouse
                            mouse = change.position
                            // Spin changes only while a button is held and an earlier move
                            // position exists. A 120 px drag adds one radian.
                            if (pressed != null && previous != null) {
                                val dx = change.position.x - previous.x
                                travel += abs(dx)
                                spin += dx / 120f // dragging sideways spins the model
                            }
                        }
                    }
                }
            }
        },
    ) {
        // Pixels per model unit, chosen so a 22×38 unit box fits. Example: a 220×380 canvas gives
        // min(10, 10) = 10.
        val scale = minOf(size.height / 38f, size.width / 22f)
        val centerX = size.width / 2f
        val centerY = size.height / 2f + 1f * scale
        val target = mouse
        // The head follows the mouse, limited to a range and eased toward the target.
        val gazeYaw = if (target != null && animate)
            ((target.x - centerX) / size.width * 1.6f).coerceIn(-0.7f, 0.7f) else 0f
        // Vertical gaze is measured from head height, 12 units above the centre.
        val gazePitch = if (target != null && animate)
            ((target.y - (centerY - 12f * scale)) / size.height * 1.2f).coerceIn(-0.5f, 0.45f) else 0f
        // Each redraw closes 12% of the gap to the target gaze.
        look[0] += (gazeYaw - look[0]) * 0.12f
        look[1] += (gazePitch - look[1]) * 0.12f
        val lookYaw = look[0]
        val lookPitch = look[1]
        // Not animating means a still pose.
        val t = if (animate) time else 0f
        // Breathing bobs parts by up to 0.18 units; swing rocks the arms by ±0.07 rad.
        val breath = sin(t * 2.2f) * 0.18f
        val swing = sin(t * 1.7f) * 0.07f
        // Arm wave after a click, lasting 1.6 seconds.
        val wave = run {
            val p = (t - waveAt) / 1.6f
            // p runs from 0 to 1 over 1.6 s, and sin(pπ) rises to 1 at 0.8 s before falling back
            // to 0.
            if (p < 0f || p > 1f) 0f else sin(p * PI.toFloat())
        }
        // A fast side-to-side wobble, scaled by the wave envelope.
        val waveSwing = sin(t * 14f) * 0.35f * wave
        val modelYaw = -0.42f + spin // radians: base view angle plus the dragged spin
        val camPitch = 0.16f
        val origin = Vec(0f, 0f, 0f)
        val armW = if (skin.slim) 3f else 4f
        val legacy = skin.legacy

        // Moves the model's middle (y=16) to the origin, turns it by the model yaw and then tilts
        // it by the camera pitch.
        fun view(p: Vec): Vec =
            rotate(rotate(Vec(p.x, p.y - 16f, p.z), origin, 0f, 0f, modelYaw), origin, camPitch, 0f, 0f)

        // Raises both the point and the pivot by lift, so the part bobs without changing its
        // rotation centre, then poses it and applies view.
        fun posed(pitch: Float, roll: Float, yaw: Float, pivot: Vec, lift: Float): (Vec) -> Vec = { p ->
            val q = rotate(Vec(p.x, p.y + lift, p.z), Vec(pivot.x, pivot.y + lift, pivot.z), pitch, roll, yaw)
            view(q)
        }

        val faces = ArrayList<Face>(80)

        // Head and hat layer
        val head = posed(lookPitch, 0f, lookYaw, Vec(0f, 24f, 0f), breath * 0.6f)
        // Head cube with its pivot at the neck. The copy at u=32 with grow 0.5 is the hat layer.
        faces(Part(8f, 8f, 8f, -4f, 24f, -4f, 0, 0, Vec(0f, 24f, 0f)), head, faces)
        faces(Part(8f, 8f, 8f, -4f, 24f, -4f, 32, 0, Vec(0f, 24f, 0f), 0.5f), head, faces)
        // Body
        val body = posed(0f, 0f, 0f, Vec(0f, 12f, 0f), breath * 0.5f)
        faces(Part(8f, 12f, 4f, -4f, 12f, -2f, 16, 16, Vec(0f, 12f, 0f)), body, faces)
        // Legacy skins have no jacket, sleeve or trouser layers.
        if (!legacy) {
            faces(Part(8f, 12f, 4f, -4f, 12f, -2f, 16, 32, Vec(0f, 12f, 0f), 0.25f), body, faces)
        }
        // Arms
        val shoulderR = Vec(-4f - armW / 2f, 22f, 0f)
        val shoulderL = Vec(4f + armW / 2f, 22f, 0f)
        // The wave lifts the right arm by up to 2.6 rad of pitch and rolls it outward.
        val rightArm = posed(swing - 2.6f * wave, -0.06f + 0.56f * wave + waveSwing, 0f, shoulderR, breath * 0.5f)
        val leftArm = posed(-swing, 0.06f, 0f, shoulderL, breath * 0.5f)
        val aw = armW.toInt()
        faces(Part(armW, 12f, 4f, -4f - armW, 12f, -2f, 40, 16, shoulderR, tw = aw), rightArm, faces)
        // Legacy skins reuse the right arm's texture cell for the left arm.
        faces(Part(armW, 12f, 4f, 4f, 12f, -2f, if (legacy) 40 else 32, if (legacy) 16 else 48, shoulderL, tw = aw), leftArm, faces)
        if (!legacy) {
            faces(Part(armW, 12f, 4f, -4f - armW, 12f, -2f, 40, 32, shoulderR, 0.25f, aw), rightArm, faces)
            faces(Part(armW, 12f, 4f, 4f, 12f, -2f, 48, 48, shoulderL, 0.25f, aw), leftArm, faces)
        }
        // Legs
        val hipR = Vec(-2f, 12f, 0f)
        val hipL = Vec(2f, 12f, 0f)
        // Legs are never rotated, so their pivots have no effect today.
        val rightLeg = posed(0f, 0f, 0f, hipR, 0f)
        val leftLeg = posed(0f, 0f, 0f, hipL, 0f)
        faces(Part(4f, 12f, 4f, -4f, 0f, -2f, 0, 16, hipR), rightLeg, faces)
        // Legacy skins reuse the right leg's texture cell for the left leg.
        faces(Part(4f, 12f, 4f, 0f, 0f, -2f, if (legacy) 0 else 16, if (legacy) 16 else 48, hipL), leftLeg, faces)
        if (!legacy) {
            faces(Part(4f, 12f, 4f, -4f, 0f, -2f, 0, 32, hipR, 0.25f), rightLeg, faces)
            faces(Part(4f, 12f, 4f, 0f, 0f, -2f, 0, 48, hipL, 0.25f), leftLeg, faces)
        }

        // Ground shadow – a flat dark oval under the feet
        drawOval(color = Color.Black.copy(alpha = 0.35f), topLeft = Offset(centerX - 9f * scale, centerY + 15.2f * scale), size = Size(18f * scale, 3.2f * scale))

        // Smaller depths are painted first, and later faces cover them.
        faces.sortBy { it.depth } // painter's algorithm: draw in depth order
        val native = drawContext.canvas.nativeCanvas
        for (face in faces) {
            // Screen y is flipped because model y points up.
            val s0x = centerX + face.p0.x * scale
            val s0y = centerY - face.p0.y * scale
            val s1x = centerX + face.p1.x * scale
            val s1y = centerY - face.p1.y * scale
            val s3x = centerX + face.p3.x * scale
            val s3y = centerY - face.p3.y * scale
            // save/restore keeps each face's matrix from building up on the next.
            native.save()
            // Map the texture cell onto the parallelogram spanned by the projected corners.
            native.concat(Matrix33(
                (s1x - s0x) / face.tw, (s3x - s0x) / face.th, s0x,
                (s1y - s0y) / face.tw, (s3y - s0y) / face.th, s0y,
                0f, 0f, 1f))
            // Example: a shade of 0.78 gives 198, and modulate multiplies each colour channel by
            // 198/255.
            val shade = (255 * face.shade.coerceAtMost(1f)).toInt()
            paint.colorFilter = ColorFilter.makeBlend(org.jetbrains.skia.Color.makeARGB(255, shade, shade, shade), BlendMode.MODULATE)
            // The destination grows by 0.03 texels on each side so neighbouring faces overlap
            // slightly. NEAREST sampling keeps the texels sharp.
            native.drawImageRect(
                skin.image,
                Rect.makeXYWH(face.u.toFloat(), face.v.toFloat(), face.tw.toFloat(), face.th.toFloat()),
                Rect.makeXYWH(-0.03f, -0.03f, face.tw + 0.06f, face.th + 0.06f),
                sampling, paint, true,
            )
            native.restore()
        }
    }
}
