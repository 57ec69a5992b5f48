/**
 * Dialogue texts shown in the game.
 */
public final class DialogueText {
    /**
     * Texts used after the player fails, two entries. They carry inline break, bold and pause tags
     * inside the strings, like every array in this class.
     */
    public static final String[] failLines = {
            "Wake up, Cadet...<br><br><br>That was kind of...<pause> not...<pause> good.<pause><br>" +
                    "You took a pounding, but you're all right.<br>Get ready to try again!",
            "Hey Cadet, are you okay?<br><br><br>You'll be fine. Get ready to go back out there!"
    };

    /**
     * Ten level introduction texts. The counts quoted in them, such as the number of pests needed
     * to open a door, are plain text and are not tied to any value in this class.
     */
    public static final String[] introLines = {
            "Welcome, Cadet!<br>Listen, there's a gadget in one of these rooms....<br>" +
                    "Use the <b>Arrow Keys</b> or the <b>WASD</b> keys to move around and try to find it." +
                    "<br>Understand, Cadet?",
            "Cadet! You're sort of...<pause> near a huge army of pests.<pause><br>Be careful.",
            "Listen up Cadet! The door ahead won't open unless you've captured <b>35 pests</b>." +
                    "<br>So if don't have 35 pests, you better find 'em!",
            "That troublemaker Zosky must by nearby. Hurry and find him before he runs off!",
            "<b>ARRRGH!</b> Zosky must have gone through the locked door up ahead!" +
                    "<br>There must be a <b>key</b> around here somewhere...",
            "Cadet! <b>Invader Zim</b> is attempting to take over the world!" +
                    "<br>I'm <b>Jimmy Neutron</b>, and I've teleported you to <b>Earth</b> for your help." +
                    "<br>Those pests are everywhere and we need your skills to capture them." +
                    "<br>Do a good job and I'll upgrade your <b>Net Shooter</b>! Good luck!",
            "That's <b>Bernie</b>. He's blocking the door - and you need to get him out of the way." +
                    "<br>Bernie is too large for your nets, but maybe he'd move if you had a <b>gift</b> to give him...",
            "The door ahead is locked, Cadet. Got the key?",
            "Oh, hey, Cadet! I upgraded your Net Shooter to use<br><b>Magnetically Charged Nets</b>!" +
                    "<br>I'll leave you to figure out what this upgrade actually does...",
            "It's another locked door, Cadet. Got the key?"
    };

    /**
     * Two texts: one for finding the net shooter and one for its upgrade. The net capacities they
     * quote are plain text only.
     */
    public static final String[] netShooterLines = {
            "You found the <b>Net Shooter</b>!<br><br><br>Press the <b>space bar</b> or click the <b>mouse</b> " +
                    "to hurl nets at unsuspeting pests.<br>You only have <b>10 nets</b>, so be sure to pick up the nets " +
                    "after you shoot them.<br>Understand, Cadet?",
            "Cadet! You just found the <b>Net Shooter Upgrade</b>!<br><br>The <b>Upgrade</b> shoots faster and holds " +
                    "<b>20 nets</b>. Sweet!"
    };

    /**
     * Seven story texts. Entry 0 is null, so a lookup with index 0 yields null rather than a
     * string, and any caller must handle that.
     */
    public static final String[] storyLines = {
            null,
            "Listen up Cadet! Invader Zim here.<br>I have a mission for you...<br><br>You have been assigned to an " +
                    "enemy planet. Your job is to <b>capture</b> as many of the planet's <b>pests</b> as you can." +
                    "<br>I'm teleporting you to the planet now. Once you arrive, await further orders!<br>",
            "Cadet!<pause> It's Invader Zim! <pause> <br>Now you're ready. It's time to reveal your REAL mission..." +
                    "<br>Two bothersome aliens are causing some trouble on the planet: <b>Kaput</b> and <b>Zosky</b>." +
                    "<br><br>Find these two troublemakers and capture them. Good luck!",
            "Those pests were really fierce but you showed them - and you captured Kaput, too. GREAT!" +
                    "<br>I'll keep hold of Kaput, but there's one little item remaining: Zosky. You must capture " +
                    "him to complete your mission.<br>And after you complete your mission? Well, let's just say " +
                    "I'll have a little surprise for you...",
            "Cadet! You've aided me with my MASTER PLAN!<pause> BWA HA HA!!<br><br>Now with <b>Kaput</b> and <b>Zosky</b> " +
                    "out of the way, I can complete my mission...<br><br>I'm going to unleash all of the pests you " +
                    "captured all over planet <b>Earth</b>! Goodbye, Cadet!<pause> HA HA HA HA!",
            "Hi Cadet! It's Jimmy Neutron again. Good work capturing all of those pests!<br><pause>There is a problem " +
                    "with Bernie, however.<br>Bernie's dog, <b>Corneil</b>, has been captured. Find Corneil, and while " +
                    "you're at it, capture as many pests as you can!",
            "Congratulations, Cadet!<br><br><br>Corneil is a bit shook up, but he'll be okay. (I thought I heard Corneil " +
                    "talking, but it must have been my imagination...)<br>Kaput and Zosky left Earth. Zosky was mumbling " +
                    "something about conquering bigger planets.<br>I teleported the pests back to their home planet. As " +
                    "for Invader Zim? Well, I don't know what happened to him..."
    };

    /**
     * Six hint texts. Entry 0 holds no text, so real hints start at index 1.
     */
    public static final String[] hintLines = {
            "",
            "<b>Whoa!</b><pause> Zosky escaped!<br><br><br>However, you've still got a chance with Kaput. " +
                    "You're lucky he has no weapon.<br>Capture Kaput quickly so we can go after Zosky!",
            "It's <b>Zosky</b>! <pause>AFTER HIM!<pause>!<pause>!",
            "Those pests seem to be guarding something! Perhaps it is something useful...",
            "That's strange... <br><pause>It sure is quiet in here...",
            "There's Corneil! <br><pause>Quick, stop them!"
    };
}
