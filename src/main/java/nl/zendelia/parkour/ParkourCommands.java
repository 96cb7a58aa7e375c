/*
 * Builds the Brigadier tree for /parkour and its alias /pk, and turns each subcommand into calls
 * on ParkourService and edits to Course objects. Player subcommands pass the executing player
 * straight to the service. Admin subcommands sit behind a gamemaster permission check and mostly
 * follow one pattern: resolve the course with need(), change a field, call
 * ParkourService.saveCourse, then report in green through ok(). Handlers return 1 on success and 0
 * on failure, and need() and fail() send the error text themselves. Marker placement and build
 * protection take block positions from where the executing player stands.
 */
package nl.zendelia.parkour;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The /parkour command: everyone gets list / top / leave / reset / race / accept / deny; admins
 * get create / markers / water / hologram / delete.
 */
public final class ParkourCommands {
    /**
     * Holds only static members and is never instantiated.
     */
    private ParkourCommands() {
    }

    /**
     * Reads the keys of ParkourService.courses() each time tab completion runs, so courses created
     * or deleted since startup are offered at once.
     */
    private static final SuggestionProvider<CommandSourceStack> COURSES =
            (ctx, builder) -> SharedSuggestionProvider.suggest(ParkourService.courses().keySet(), builder);
    /**
     * Offers only the names of players who are online now; the player arguments still accept any
     * word, so offline names can be typed by hand.
     */
    private static final SuggestionProvider<CommandSourceStack> PLAYERS =
            (ctx, builder) -> SharedSuggestionProvider.suggest(
                    ctx.getSource().getServer().getPlayerNames(), builder);

    /**
     * copy() gives a MutableComponent, so the green style goes on a new component and not on the
     * caller's; the false flag keeps the message from being broadcast to other operators.
     */
    private static void ok(CommandSourceStack src, Component msg) {
        src.sendSuccess(() -> msg.copy().withStyle(ChatFormatting.GREEN), false);
    }

    /**
     * Sends the error and returns 0, so a handler can end with "return fail(...)" and Brigadier
     * counts the command as having no result.
     */
    private static int fail(CommandSourceStack src, Component msg) {
        src.sendFailure(msg);
        return 0;
    }

    /**
     * Resolves the "course" argument through ParkourService.course. When nothing matches, it has
     * already sent the unknown-course failure with the typed name and returns null, so a caller
     * only has to return 0 on null.
     */
    private static Course need(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "course");
        Course c = ParkourService.course(name);
        if (c == null) {
            ctx.getSource().sendFailure(Component.translatable("smartphone.parkour.unknown", name));
        }
        return c;
    }

    /**
     * Called with the server's dispatcher. The parkour tree must be registered first because the
     * pk redirect needs the node that register returns.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // "pk" redirects to the registered parkour node, so both names share one tree and its
        // permission checks; alone it shows the help, as "parkour" does.
        LiteralCommandNode<CommandSourceStack> parkour = dispatcher.register(build("parkour"));
        dispatcher.register(Commands.literal("pk").executes(ctx -> help(ctx.getSource())).redirect(parkour));
    }

    /**
     * Assembles the whole tree under one root literal. Children without requires(admin) are open
     * to every source, but their executors call getPlayerOrException, which throws a command
     * syntax error when the source has no player, such as the console.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> build(String name) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal(name);
        root = root.executes(ctx -> help(ctx.getSource()));
        root = root.then(Commands.literal("list").executes(ctx -> list(ctx.getSource())));
        root = root.then(Commands.literal("top").then(Commands.argument("course", StringArgumentType.word())
                .suggests(COURSES).executes(ParkourCommands::top)));
        // leave and reset only delegate to the service and report 1 whatever the service does with
        // the player.
        root = root.then(Commands.literal("leave").executes(ctx -> {
            ParkourService.leave(ctx.getSource().getPlayerOrException());
            return 1;
        }));
        root = root.then(Commands.literal("reset").executes(ctx -> {
            ParkourService.reset(ctx.getSource().getPlayerOrException());
            return 1;
        }));
        // With only a course, race calls openRace with the typed course name, which is not checked
        // here. With an extra player argument it calls invite instead.
        root = root.then(Commands.literal("race")
                .then(Commands.argument("course", StringArgumentType.word()).suggests(COURSES)
                        .executes(ctx -> {
                            ParkourService.openRace(ctx.getSource().getPlayerOrException(),
                                    StringArgumentType.getString(ctx, "course"));
                            return 1;
                        })
                        .then(Commands.argument("player", StringArgumentType.word()).suggests(PLAYERS)
                                .executes(ctx -> {
                                    // target is null when no online player has that name; it is
                                    // passed to invite unchanged, with no check here.
                                    ServerPlayer target = ctx.getSource().getServer()
                                            .getPlayerList()
                                            .getPlayerByName(StringArgumentType.getString(ctx,
                                                    "player"));
                                    ParkourService.invite(ctx.getSource().getPlayerOrException(),
                                            StringArgumentType.getString(ctx, "course"), target);
                                    return 1;
                                }))));
        // accept and deny share one service method and differ only in the boolean they pass.
        root = root.then(Commands.literal("accept").executes(ctx -> {
            ParkourService.respond(ctx.getSource().getPlayerOrException(), true);
            return 1;
        }));
        root = root.then(Commands.literal("deny").executes(ctx -> {
            ParkourService.respond(ctx.getSource().getPlayerOrException(), false);
            return 1;
        }));

        // ---- admin ----
        Predicate<CommandSourceStack> admin = Commands.hasPermission(Commands.LEVEL_GAMEMASTERS);
        // create has no suggestions because the name must be new; checks on the name happen in
        // create().
        root = root.then(Commands.literal("create").requires(admin)
                .then(Commands.argument("course", StringArgumentType.word()).executes(ParkourCommands::create)));
        // Rejects unknown names through need() before deleteCourse runs, then reports with the
        // course's display name.
        root = root.then(Commands.literal("delete").requires(admin)
                .then(Commands.argument("course", StringArgumentType.word()).suggests(COURSES)
                        .executes(ctx -> {
                            Course c = need(ctx);
                            if (c == null) {
                                return 0;
                            }
                            ParkourService.deleteCourse(c);
                            ok(ctx.getSource(), Component.translatable("smartphone.parkour.admin.deleted",
                                    c.display));
                            return 1;
                        })));
        // Markers: store the block the executing player stands on as start / checkpoint / finish.
        root = root.then(marker(Commands.literal("setstart").requires(admin), "start"));
        // The three marker commands differ only in the kind string that marker() switches on.
        root = root.then(marker(Commands.literal("addcheckpoint").requires(admin), "checkpoint"));
        root = root.then(marker(Commands.literal("setfinish").requires(admin), "finish"));
        // Without a number, -1 is passed, meaning the last checkpoint. The number is 1-based, with
        // a minimum of 1 enforced by the argument type, and is turned 0-based here, so
        // "removecheckpoint c 2" removes index 1.
        root = root.then(Commands.literal("removecheckpoint").requires(admin)
                .then(Commands.argument("course", StringArgumentType.word()).suggests(COURSES)
                        .executes(ctx -> removeCheckpoint(ctx, -1))
                        .then(Commands.argument("number", IntegerArgumentType.integer(1))
                                .executes(ctx -> removeCheckpoint(ctx,
                                        IntegerArgumentType.getInteger(ctx, "number") - 1)))));
        // Fall reset Y: here = the current height, auto = automatic, or an explicit Y.
        root = root.then(Commands.literal("setreset").requires(admin)
                .then(Commands.argument("course", StringArgumentType.word()).suggests(COURSES)
                        .then(Commands.literal("auto").executes(ctx -> setReset(ctx, null)))
                        .then(Commands.literal("here").executes(ctx -> setReset(ctx,
                                (int) Math.floor(ctx.getSource().getPosition().y))))
                        .then(Commands.argument("y", IntegerArgumentType.integer(-2048, 4096))
                                .executes(ctx -> setReset(ctx,
                                        IntegerArgumentType.getInteger(ctx, "y"))))));
        // Water reset on/off.
        root = root.then(Commands.literal("water").requires(admin)
                .then(Commands.argument("course", StringArgumentType.word()).suggests(COURSES)
                        .then(Commands.literal("on").executes(ctx -> water(ctx, true)))
                        .then(Commands.literal("off").executes(ctx -> water(ctx, false)))));
        // The bare form places a hologram for the course and passes the executing player to
        // placeHologram. "remove" calls removeHologram and then saveCourse.
        root = root.then(Commands.literal("hologram").requires(admin)
                .then(Commands.argument("course", StringArgumentType.word()).suggests(COURSES)
                        .executes(ctx -> {
                            Course c = need(ctx);
                            if (c == null) {
                                return 0;
                            }
                            ParkourService.placeHologram(ctx.getSource().getPlayerOrException(), c);
                            ok(ctx.getSource(), Component.translatable("smartphone.parkour.admin.hologram",
                                    c.display));
                            return 1;
                        })
                        .then(Commands.literal("remove").executes(ctx -> {
                            Course c = need(ctx);
                            if (c == null) {
                                return 0;
                            }
                            ParkourService.removeHologram(c);
                            ParkourService.saveCourse(c);
                            ok(ctx.getSource(), Component.translatable(
                                    "smartphone.parkour.admin.hologram_removed"));
                            return 1;
                        }))));
        // First-completion reward: the item in hand, or money.
        root = root.then(Commands.literal("reward").requires(admin)
                .then(Commands.argument("course", StringArgumentType.word()).suggests(COURSES)
                        .executes(ParkourCommands::rewardShow)
                        .then(Commands.literal("additem").executes(ParkourCommands::rewardAddItem))
                        .then(Commands.literal("money")
                                .then(Commands.argument("amount",
                                        LongArgumentType.longArg(0, 1_000_000_000L))
                                        .executes(ctx -> rewardMoney(ctx,
                                                LongArgumentType.getLong(ctx, "amount")))))
                        .then(Commands.literal("clear").executes(ParkourCommands::rewardClear))
                        .then(Commands.literal("resetclaims")
                                .executes(ctx -> rewardResetClaims(ctx, null))
                                .then(Commands.argument("player", StringArgumentType.word())
                                        .suggests(PLAYERS)
                                        .executes(ctx -> rewardResetClaims(ctx,
                                                StringArgumentType.getString(ctx, "player")))))));
        // Protected area: automatic from the markers (+ margin), two given corners, or off.
        root = root.then(Commands.literal("protect").requires(admin)
                .then(Commands.argument("course", StringArgumentType.word()).suggests(COURSES)
                        .then(Commands.literal("auto")
                                .executes(ctx -> protectAuto(ctx, 4))
                                .then(Commands.argument("margin", IntegerArgumentType.integer(0, 64))
                                        .executes(ctx -> protectAuto(ctx,
                                                IntegerArgumentType.getInteger(ctx, "margin")))))
                        .then(Commands.literal("pos1").executes(ctx -> protectCorner(ctx, true)))
                        .then(Commands.literal("pos2").executes(ctx -> protectCorner(ctx, false)))
                        .then(Commands.literal("off").executes(ParkourCommands::protectOff))));
        // info is built with courseArg, so it gets the same course argument and suggestions as the
        // marker commands.
        root = root.then(Commands.literal("info").requires(admin).then(courseArg(ParkourCommands::info)));
        // Reset times: the whole leaderboard or just one player.
        root = root.then(Commands.literal("resettimes").requires(admin)
                .then(Commands.argument("course", StringArgumentType.word()).suggests(COURSES)
                        .executes(ctx -> resetTimes(ctx, null))
                        .then(Commands.argument("player", StringArgumentType.word()).suggests(PLAYERS)
                                .executes(ctx -> resetTimes(ctx,
                                        StringArgumentType.getString(ctx, "player"))))));
        // The builder is returned unregistered; register() registers it once under "parkour".
        return root;
    }

    /** An executor that may throw CommandSyntaxException. */
    private interface Exec {
        /**
         * Same signature as Brigadier's Command, so any Exec can be adapted with exec::run where
         * executes() expects a Command.
         */
        int run(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException;
    }

    /**
     * Shared "course" word argument with course-name suggestions, ending in the given executor.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> courseArg(Exec exec) {
        return Commands.argument("course", StringArgumentType.word()).suggests(COURSES).executes(exec::run);
    }

    /** Marker handler: records the block the player stands on, together with the direction they face. */
    private static LiteralArgumentBuilder<CommandSourceStack> marker(
            LiteralArgumentBuilder<CommandSourceStack> base, String kind) {
        // The course must exist before the player is read, so a missing course reports the
        // unknown-course failure even when the console runs it.
        return base.then(courseArg(ctx -> {
            Course c = need(ctx);
            if (c == null) {
                return 0;
            }
            ServerPlayer p = ctx.getSource().getPlayerOrException();
            // The dimension is kept as the identifier string of the player's level, the same form
            // create() stores.
            String dim = p.level().dimension().identifier().toString();
            // All markers of a course must be in one dimension.
            if (!c.allMarkers().isEmpty() && !dim.equals(c.dimension)) {
                return fail(ctx.getSource(), Component.translatable(
                        "smartphone.parkour.admin.other_dimension"));
            }
            c.dimension = dim;
            // Resolved once, then used for the clash check, the stored marker and the reported
            // coordinates.
            BlockPos pos = markerBlock(p);
            // A block can hold only one marker (across all courses).
            for (Course other : ParkourService.courses().values()) {
                for (Course.Marker om : other.allMarkers()) {
                    if (om.packed() == pos.asLong() && other.dimension.equals(dim)) {
                        return fail(ctx.getSource(), Component.translatable(
                                "smartphone.parkour.admin.taken", other.display));
                    }
                }
            }
            // The facing direction is stored rounded to a multiple of 45 degrees.
            float yaw = Math.round(p.getYRot() / 45f) * 45f;
            // Rounding examples: 100 / 45 ≈ 2.22 → 2 → 90, and -170 / 45 ≈ -3.78 → -4 → -180.
            Course.Marker m = new Course.Marker(pos, yaw);
            // start and finish replace the previous marker. Every other kind appends, so
            // checkpoints keep the order in which they were added.
            switch (kind) {
                case "start" -> c.start = m;
                case "finish" -> c.finish = m;
                default -> c.checkpoints.add(m);
            }
            ParkourService.saveCourse(c);
            // The block name is read at the chosen position, which may be the block under the
            // feet.
            String block = p.level().getBlockState(pos).getBlock().getName().getString();
            // For a checkpoint the new list size is its number, e.g. the third one added reports
            // 3. Other kinds build the key from the kind, giving "start_set" or "finish_set".
            Component what = kind.equals("checkpoint")
                    ? Component.translatable("smartphone.parkour.admin.checkpoint_set",
                            c.checkpoints.size(), block, pos.getX(), pos.getY(), pos.getZ())
                    : Component.translatable("smartphone.parkour.admin." + kind + "_set",
                            block, pos.getX(), pos.getY(), pos.getZ());
            ok(ctx.getSource(), what);
            // The ready notice comes only right after a finish is set, and only if playable()
            // accepts the course.
            if (c.playable() && kind.equals("finish")) {
                ok(ctx.getSource(), Component.translatable("smartphone.parkour.admin.ready", c.display));
            }
            return 1;
        }));
    }

    /** The feet block if it is not air, passable and free of fluid; otherwise the block below the feet. */
    private static BlockPos markerBlock(ServerPlayer p) {
        // Example: on a block with no collision shape, such as a pressure plate, the feet block is
        // used. Standing on stone with air at the feet, or standing in water, gives the block
        // below.
        BlockPos feet = p.blockPosition();
        BlockState state = p.level().getBlockState(feet);
        boolean passable = !state.isAir()
                && state.getCollisionShape(p.level(), feet).isEmpty()
                && state.getFluidState().isEmpty();
        return passable ? feet : feet.below();
    }

    /**
     * Removes one checkpoint by 0-based index, or the last one when the index is negative.
     */
    private static int removeCheckpoint(CommandContext<CommandSourceStack> ctx, int index) {
        Course c = need(ctx);
        if (c == null) {
            return 0;
        }
        // An empty list fails before any index is computed, so size() - 1 is never -1 here.
        if (c.checkpoints.isEmpty()) {
            return fail(ctx.getSource(), Component.translatable(
                    "smartphone.parkour.admin.no_checkpoints"));
        }
        // With three checkpoints and no number, i = 2; with number 2, i = 1.
        int i = index < 0 ? c.checkpoints.size() - 1 : index; // -1 = last
        // Only the upper bound needs a check; the argument type already keeps user indices at 0 or
        // above.
        if (i >= c.checkpoints.size()) {
            return fail(ctx.getSource(), Component.translatable(
                    "smartphone.parkour.admin.no_checkpoints"));
        }
        c.checkpoints.remove(i);
        ParkourService.saveCourse(c);
        // After a checkpoint is removed, resetTimes is called with null, the same call the
        // no-player form of resettimes makes.
        ParkourService.resetTimes(c, null);
        // Reports the 1-based number just removed and how many remain, e.g. 3 and 2 after removing
        // the last of three.
        ok(ctx.getSource(), Component.translatable("smartphone.parkour.admin.checkpoint_removed",
                i + 1, c.checkpoints.size()));
        return 1;
    }

    /**
     * null means automatic. The "here" form floors the position, so y -0.5 gives -1 where an int
     * cast would give 0. The reply shows effectiveResetY(), so in auto mode the admin sees the
     * value that was computed, not null.
     */
    private static int setReset(CommandContext<CommandSourceStack> ctx, Integer y) {
        Course c = need(ctx);
        if (c == null) {
            return 0;
        }
        c.resetY = y;
        ParkourService.saveCourse(c);
        ok(ctx.getSource(), Component.translatable("smartphone.parkour.admin.reset_set",
                c.effectiveResetY()));
        return 1;
    }

    /**
     * Sets the water-reset flag on the course, saves it and replies with the matching on or off
     * text.
     */
    private static int water(CommandContext<CommandSourceStack> ctx, boolean on) {
        Course c = need(ctx);
        if (c == null) {
            return 0;
        }
        c.waterReset = on;
        ParkourService.saveCourse(c);
        ok(ctx.getSource(), Component.translatable(
                on ? "smartphone.parkour.admin.water_on" : "smartphone.parkour.admin.water_off"));
        return 1;
    }

    /**
     * Shared by both roots, which run it when no subcommand is given; always returns 1.
     */
    private static int help(CommandSourceStack src) {
        src.sendSuccess(() -> Component.translatable("smartphone.parkour.help")
                .withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    /**
     * An empty course map fails with "none"; otherwise each course gets one line, sent to the
     * source on its own.
     */
    private static int list(CommandSourceStack src) {
        if (ParkourService.courses().isEmpty()) {
            return fail(src, Component.translatable("smartphone.parkour.none"));
        }
        for (Course c : ParkourService.courses().values()) {
            // The first leaderboard entry is shown as the record, as its player's name and
            // formatted time; an empty board shows "-".
            List<Map.Entry<UUID, ParkourService.Best>> board = ParkourService.leaderboard(c);
            String rec = board.isEmpty() ? "-"
                    : board.get(0).getValue().name + " " + ParkourService.time(board.get(0).getValue().ms);
            // Courses that are not playable get the red unfinished tag. Courses with a reward get
            // a gift mark and the reward text from the service.
            Component line = Component.literal("• " + c.display).withStyle(ChatFormatting.GOLD)
                    .append(Component.literal("  (" + c.name + ")  ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.translatable("smartphone.parkour.list.line",
                            c.checkpoints.size(), rec).withStyle(ChatFormatting.GRAY))
                    .append(c.playable() ? Component.empty()
                            : Component.translatable("smartphone.parkour.list.unfinished")
                                    .withStyle(ChatFormatting.RED))
                    .append(!c.hasReward() ? Component.empty()
                            : Component.literal("  🎁 ").withStyle(ChatFormatting.LIGHT_PURPLE)
                                    .append(ParkourService.rewardText(c)
                                            .copy().withStyle(ChatFormatting.LIGHT_PURPLE)));
            // line is rebuilt on each pass and never reassigned, so the lambda can capture it.
            src.sendSuccess(() -> line, false);
        }
        return 1;
    }

    /**
     * Sends the board text built by the service for the resolved course; unknown names stop in
     * need().
     */
    private static int top(CommandContext<CommandSourceStack> ctx) {
        Course c = need(ctx);
        if (c == null) {
            return 0;
        }
        ctx.getSource().sendSuccess(() -> ParkourService.boardText(c), false);
        return 1;
    }

    /**
     * Creates a course with no markers, rewards or protection.
     */
    private static int create(CommandContext<CommandSourceStack> ctx) {
        String raw = StringArgumentType.getString(ctx, "course");
        // The id is lower-cased with Locale.ROOT so the result does not depend on the server's
        // locale.
        String id = raw.toLowerCase(java.util.Locale.ROOT);
        // word() also accepts '.' and '+', so the pattern narrows ids to 1 to 24 characters of
        // a-z, 0-9, '_' and '-'; "Jump.1" fails while "Jump_1" becomes "jump_1".
        if (!id.matches("[a-z0-9_\\-]{1,24}")) {
            return fail(ctx.getSource(), Component.translatable("smartphone.parkour.admin.bad_name"));
        }
        // Checked after lower-casing, so "Jump" and "jump" count as the same id.
        if (ParkourService.course(id) != null) {
            return fail(ctx.getSource(), Component.translatable("smartphone.parkour.admin.exists", id));
        }
        Course c = new Course();
        c.name = id;
        // The display name keeps the case as typed, while the map key and name use the lower-cased
        // id.
        c.display = raw;
        // The dimension comes from the source's level, not from a player, so the console can
        // create courses; setting the first marker replaces it.
        c.dimension = ctx.getSource().getLevel().dimension().identifier().toString();
        // The course goes into the live map before the save, so suggestions and lookups see it at
        // once.
        ParkourService.courses().put(id, c);
        ParkourService.saveCourse(c);
        ok(ctx.getSource(), Component.translatable("smartphone.parkour.admin.created", raw));
        return 1;
    }

    /**
     * Admin dump of one course: markers, reset height, water flag, dimension, reward and protected
     * box.
     */
    private static int info(CommandContext<CommandSourceStack> ctx) {
        Course c = need(ctx);
        if (c == null) {
            return 0;
        }
        var src = ctx.getSource();
        src.sendSuccess(() -> Component.literal("— " + c.display + " (" + c.name + ") —")
                .withStyle(ChatFormatting.GOLD), false);
        src.sendSuccess(() -> Component.literal("Start: " + fmt(c.start) + "   Finish: " + fmt(c.finish))
                .withStyle(ChatFormatting.GRAY), false);
        List<Course.Marker> cps = c.checkpoints;
        for (int i = 0; i < cps.size(); i++) {
            // Built outside the lambda because i changes each pass and could not be captured.
            String line = "  CP " + (i + 1) + ": " + fmt(cps.get(i));
            src.sendSuccess(() -> Component.literal(line).withStyle(ChatFormatting.GRAY), false);
        }
        // "(auto)" is added when resetY is null, in which case the number shown is the computed
        // fallback.
        src.sendSuccess(() -> Component.literal("Reset Y: " + c.effectiveResetY()
                        + (c.resetY == null ? " (auto)" : "")
                        + "   Water reset: " + c.waterReset
                        + "   Dim: " + c.dimension)
                .withStyle(ChatFormatting.GRAY), false);
        src.sendSuccess(() -> Component.translatableWithFallback(
                "smartphone.parkour.reward.show",
                "Beloning %s: %s (alleen de eerste keer)", c.display, ParkourService.rewardText(c))
                .withStyle(ChatFormatting.LIGHT_PURPLE), false);
        // The layout is min x, min y, min z, then max x, max y, max z; null prints as "markers
        // only".
        int[] b = c.protect;
        src.sendSuccess(() -> Component.literal("Protect: " + (b == null ? "markers only"
                : b[0] + " " + b[1] + " " + b[2] + " → " + b[3] + " " + b[4] + " " + b[5]))
                .withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    // ---- rewards ----

    private static int rewardShow(CommandContext<CommandSourceStack> ctx) {
        // Shows the same reward line that info prints.
        Course c = need(ctx);
        if (c == null) {
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.translatableWithFallback(
                        "smartphone.parkour.reward.show",
                        "Beloning %s: %s (alleen de eerste keer)", c.display, ParkourService.rewardText(c))
                .withStyle(ChatFormatting.LIGHT_PURPLE), false);
        return 1;
    }

    private static int rewardAddItem(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        Course c = need(ctx);
        if (c == null) {
            return 0;
        }
        // Only the main hand is read; an empty hand fails with a hint and nothing is saved.
        var stack = ctx.getSource().getPlayerOrException().getMainHandItem();
        if (stack.isEmpty()) {
            return fail(ctx.getSource(), Component.translatableWithFallback(
                    "smartphone.parkour.reward.hold_item",
                    "Houd het item (of de stapel) dat je wilt geven in je hand."));
        }
        // Items are appended, so repeated additem calls build a list. The stored stack comes from
        // stack.copy(), so later changes to the held stack do not change it.
        c.rewardItems.add(ParkourService.encodeItem(stack.copy()));
        ParkourService.saveCourse(c);
        ok(ctx.getSource(), Component.translatableWithFallback("smartphone.parkour.reward.set",
                "Beloning %s is nu: %s", c.display, ParkourService.rewardText(c)));
        return 1;
    }

    private static int rewardMoney(CommandContext<CommandSourceStack> ctx, long amount) {
        Course c = need(ctx);
        if (c == null) {
            return 0;
        }
        // Money replaces the earlier amount, unlike items, which add up; 0 is allowed by the
        // argument range.
        c.rewardMoney = amount;
        ParkourService.saveCourse(c);
        ok(ctx.getSource(), Component.translatableWithFallback("smartphone.parkour.reward.set",
                "Beloning %s is nu: %s", c.display, ParkourService.rewardText(c)));
        return 1;
    }

    private static int rewardClear(CommandContext<CommandSourceStack> ctx) {
        Course c = need(ctx);
        if (c == null) {
            return 0;
        }
        // Clears both kinds of reward; claims are reset only by resetclaims.
        c.rewardItems.clear();
        c.rewardMoney = 0;
        ParkourService.saveCourse(c);
        ok(ctx.getSource(), Component.translatableWithFallback("smartphone.parkour.reward.cleared",
                "Beloning van %s weggehaald.", c.display));
        return 1;
    }

    private static int rewardResetClaims(CommandContext<CommandSourceStack> ctx, String player) {
        Course c = need(ctx);
        if (c == null) {
            return 0;
        }
        // Stays null for the no-player form and is passed on to resetClaims as null.
        UUID only = null;
        if (player != null) {
            // Online players are found by name first, which also covers players not yet on this
            // course's board.
            ServerPlayer online = ctx.getSource().getServer().getPlayerList().getPlayerByName(player);
            if (online != null) {
                only = online.getUUID();
            } else {
                // Offline: alleen spelers op het scorebord van dit parcours zijn bekend.
                for (var e : ParkourService.leaderboard(c)) {
                    if (e.getValue().name.equalsIgnoreCase(player)) {
                        only = e.getKey();
                    }
                }
            }
            // Reached only when a name was given and neither lookup found it.
            if (only == null) {
                return fail(ctx.getSource(), Component.translatable(
                        "smartphone.admin.unknown", player));
            }
        }
        ParkourService.resetClaims(c, only);
        ok(ctx.getSource(), Component.translatableWithFallback("smartphone.parkour.reward.claims_reset",
                "Beloning van %s kan weer opnieuw verdiend worden.", c.display));
        return 1;
    }

    // ---- build protection ----

    private static int protectAuto(CommandContext<CommandSourceStack> ctx, int margin) {
        Course c = need(ctx);
        if (c == null) {
            return 0;
        }
        if (c.allMarkers().isEmpty()) {
            return fail(ctx.getSource(), Component.translatableWithFallback(
                    "smartphone.parkour.protect.no_markers",
                    "Zet eerst start, checkpoints en finish."));
        }
        // Start values that any real coordinate replaces, so after the loop the array holds the
        // real minima and maxima.
        int[] b = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (Course.Marker m : c.allMarkers()) {
            b[0] = Math.min(b[0], m.x);
            b[1] = Math.min(b[1], m.y);
            b[2] = Math.min(b[2], m.z);
            b[3] = Math.max(b[3], m.x);
            b[4] = Math.max(b[4], m.y);
            b[5] = Math.max(b[5], m.z);
        }
        // Marker bounds plus the margin; 4 more blocks on top.
        c.protect = new int[]{
                b[0] - margin, b[1] - margin, b[2] - margin,
                b[3] + margin, b[4] + margin + 4, b[5] + margin};
        // Example: markers at x 10 and 30 and y 64 to 70 with margin 4 give x 6 to 34 and y 60 to
        // 78, that is 70 + 4 + 4.
        ParkourService.saveCourse(c);
        return protectDone(ctx, c);
    }

    // pos1 starts a new area; pos2 widens the existing one to the player's position.
    private static int protectCorner(CommandContext<CommandSourceStack> ctx, boolean first)
            throws CommandSyntaxException {
        // pos1 always starts a one-block box at the player. pos2 does too when no box exists yet;
        // otherwise it grows the box.
        Course c = need(ctx);
        if (c == null) {
            return 0;
        }
        BlockPos p = ctx.getSource().getPlayerOrException().blockPosition();
        if (first || c.protect == null) {
            // Example: pos1 at 10 64 10, then pos2 at 0 70 5, gives the box 0 64 5 → 10 70 10.
            c.protect = new int[]{p.getX(), p.getY(), p.getZ(), p.getX(), p.getY(), p.getZ()};
        } else {
            int[] b = c.protect;
            c.protect = new int[]{Math.min(b[0], p.getX()), Math.min(b[1], p.getY()),
                    Math.min(b[2], p.getZ()), Math.max(b[3], p.getX()), Math.max(b[4], p.getY()),
                    Math.max(b[5], p.getZ())};
        }
        ParkourService.saveCourse(c);
        // pos1 only reports the corner and asks for pos2; pos2 ends in protectDone with the full
        // box.
        if (first) {
            ok(ctx.getSource(), Component.translatableWithFallback(
                    "smartphone.parkour.protect.pos1",
                    "Hoek 1: %s %s %s. Ga naar de andere hoek en typ /parkour protect <parcours> pos2.",
                    p.getX(), p.getY(), p.getZ()));
            return 1;
        }
        return protectDone(ctx, c);
    }

    /**
     * Assumes c.protect is set, which both callers do just before calling it.
     */
    private static int protectDone(CommandContext<CommandSourceStack> ctx, Course c) {
        int[] b = c.protect;
        ok(ctx.getSource(), Component.translatableWithFallback("smartphone.parkour.protect.set",
                "%s is beschermd van %s tot %s. Alleen admins in creative kunnen er nog bouwen.",
                c.display, (b[0] + " " + b[1] + " " + b[2]), (b[3] + " " + b[4] + " " + b[5])));
        return 1;
    }

    private static int protectOff(CommandContext<CommandSourceStack> ctx) {
        Course c = need(ctx);
        if (c == null) {
            return 0;
        }
        // Removes the stored box; c.protect == null is the value info prints as "markers only".
        c.protect = null;
        ParkourService.saveCourse(c);
        ok(ctx.getSource(), Component.translatableWithFallback("smartphone.parkour.protect.off",
                "Bescherming van %s staat uit (de start/checkpoint/finish-blokken blijven beschermd).",
                c.display));
        return 1;
    }

    /**
     * Prints a marker as "x y z", or "-" when it is not set.
     */
    private static String fmt(Course.Marker m) {
        return m == null ? "-" : m.x + " " + m.y + " " + m.z;
    }

    /**
     * Clears times for the whole course or for one player, found by name on this course's board.
     */
    private static int resetTimes(CommandContext<CommandSourceStack> ctx, String player) {
        Course c = need(ctx);
        if (c == null) {
            return 0;
        }
        UUID only = null;
        if (player != null) {
            // Names are looked up only on this course's leaderboard.
            for (Map.Entry<UUID, ParkourService.Best> e : ParkourService.leaderboard(c)) {
                // Matching ignores case, and without a break the last matching entry wins.
                if (e.getValue().name.equalsIgnoreCase(player)) {
                    only = e.getKey();
                }
            }
            // Fails when the named player has no entry on this course's board.
            if (only == null) {
                return fail(ctx.getSource(), Component.translatable(
                        "smartphone.admin.unknown", player));
            }
        }
        ParkourService.resetTimes(c, only);
        ok(ctx.getSource(), Component.translatable("smartphone.parkour.admin.times_reset", c.display));
        return 1;
    }
}
