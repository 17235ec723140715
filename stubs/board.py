#!/usr/bin/env python3
"""Stand-in for the processor board on a serial link; not the board's firmware.

It makes a pseudo-terminal pair and links LINK to the side the debugger opens. With --loader it
starts at the board's loader prompt and takes the monitor upload; then it answers the monitor
protocol that pp2d.serial.ProcessorConnection speaks, on real state: memory words, registers,
status, breakpoints and the loaded program's layout. It does not execute programs.

    python3 stubs/board.py LINK [--loader]
"""
import os
import select
import sys
import time
import tty

MEMORY_SIZE = 0x4000
LOWER_BOUND = 0x400
BREAKPOINTS = 8
NONE = 0x3FFFF
BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"


def encode(words):
    return "".join("_" if w == 0 else BASE64[w >> 12 & 63] + BASE64[w >> 6 & 63] + BASE64[w & 63]
                   for w in words)


def hexes(values):
    return " ".join("%X" % v for v in values)


def decode(text):
    words, i = [], 0
    while i < len(text):
        if text[i] == "_":
            words.append(0)
            i += 1
            continue
        group = text[i:i + 3]
        if len(group) != 3 or any(c not in BASE64 for c in group):
            raise ValueError(text)
        words.append(BASE64.index(group[0]) << 12 | BASE64.index(group[1]) << 6 | BASE64.index(group[2]))
        i += 3
    return words


class BadMemory(Exception):
    pass


class Board:
    def __init__(self):
        self.reset()

    def reset(self):
        self.memory = [0] * MEMORY_SIZE
        self.registers = [0] * 8 + [0, 16]  # R0-R7, instruction pointer, status word
        self.breakpoints = set()
        self.status = "IDLE"
        self.program = [NONE, 0, NONE, 0, NONE, 0]

    def store(self, address, words):
        if address < 0 or address + len(words) > MEMORY_SIZE:
            raise BadMemory()
        self.memory[address:address + len(words)] = words

    def load(self, tokens):
        """LOAD @C addr words [@D addr words] @S addr size ."""
        code_address = int(tokens[2], 16)
        code = decode(tokens[3])
        data_address, data, rest = NONE, [], tokens[4:]
        if rest[0] == "@D":
            data_address, data, rest = int(rest[1], 16), decode(rest[2]), rest[3:]
        if rest[0] != "@S" or rest[3:] != ["."]:
            raise ValueError(tokens)
        stack_address, stack_size = int(rest[1], 16), int(rest[2], 16)
        self.store(code_address, code)
        if data:
            self.store(data_address, data)
        self.program = [code_address, len(code), data_address, len(data), stack_address, stack_size]
        # As the emulator's CPU.loadProgram: R5 code, GB data, SP top of stack, the stack limit
        # in the status word, execution enabled.
        self.registers = [0] * 5 + [code_address, data_address, stack_address + stack_size,
                                    code_address, (stack_address >> 6) << 6 | 16]
        self.status = "WAITING"

    def answer(self, message):
        tokens = message.split(" ")
        command = tokens[0]
        if command == "PING":
            return "PONG"
        if command == "VERSION":
            return "VERSION 1 " + hexes([MEMORY_SIZE, LOWER_BOUND, BREAKPOINTS])
        if command == "STATUS":
            return "STATUS " + self.status
        if command == "RESET":
            self.reset()
            return "RESET"
        if command == "LOAD":
            self.load(tokens)
            return "PROGRAM " + hexes(self.program)
        if command == "GETPROGRAM":
            return "PROGRAM " + hexes(self.program)
        if command in ("BREAK", "STEP"):
            self.status = "WAITING"
            return "STATUS WAITING"
        if command == "RESUME":
            self.status = "RUNNING"
            return "STATUS RUNNING"
        if command in ("SETBREAKPOINT", "CLEARBREAKPOINT") and len(tokens) == 2:
            address = int(tokens[1], 16)
            if command == "SETBREAKPOINT":
                self.breakpoints.add(address)
            else:
                self.breakpoints.discard(address)
            return command + " %X" % address
        if command == "LISTBREAKPOINTS":
            return " ".join([command] + ["%X" % a for a in sorted(self.breakpoints)])
        if command == "GETREGISTERS":
            return command + " " + hexes(self.registers)
        if command == "SETREGISTERS" and len(tokens) == 11:
            self.registers = [int(t, 16) for t in tokens[1:]]
            return command
        if command == "READMEMORY" and len(tokens) == 3:
            address, length = int(tokens[1], 16), int(tokens[2], 16)
            if address < 0 or length < 0 or address + length > MEMORY_SIZE:
                raise BadMemory()
            return "READMEMORY %X %s" % (address, encode(self.memory[address:address + length]))
        if command == "WRITEMEMORY" and len(tokens) == 3:
            address, words = int(tokens[1], 16), decode(tokens[2])
            self.store(address, words)
            return "WRITEMEMORY %X %X" % (address, len(words))
        raise ValueError(message)

    def reply(self, message):
        try:
            return self.answer(message)
        except BadMemory:
            return "BADMEM"
        except (ValueError, IndexError):
            return "BADMESSAGE"


class Link:
    def __init__(self, path):
        self.master, self.slave = os.openpty()
        tty.setraw(self.slave)
        if os.path.lexists(path):
            os.remove(path)
        os.symlink(os.ttyname(self.slave), path)

    def read(self, timeout=None):
        """The next byte as a character, or None after timeout seconds."""
        if not select.select([self.master], [], [], timeout)[0]:
            return None
        return os.read(self.master, 1).decode("latin-1")

    def write(self, text):
        os.write(self.master, text.encode("latin-1"))

    def line(self):
        text = ""
        while True:
            c = self.read()
            if c == "\n":
                return text
            text += c


def loader(link, board):
    """The loader prompt: '?' every 100 ms until '!', the handshake, then the monitor's code and
    data sections."""
    while True:
        c = link.read(0.1)
        if c == "!":
            break
        if c is None:
            link.write("?")
    for answer in "??!":
        link.write(answer)
        while answer == "?" and link.read() != "!":
            pass
    for _ in range(2):
        _, address, length = link.line().split(" ")
        link.write("!?")
        words = []
        for _ in range(int(length, 16)):
            words.append(int(link.line(), 16))
            link.write("!?")
        board.store(int(address, 16), words)
    while link.read() != ".":
        pass
    link.write("!!")
    time.sleep(0.2)
    link.write("\n")  # the button press that finishes the upload


def monitor(link, board):
    message = None
    while True:
        c = link.read()
        if c == "\r":
            message = ""
        elif message is not None and c == "\n":
            link.write("\r" + board.reply(message) + "\n")
            message = None
        elif message is not None:
            message += c


def main():
    arguments = sys.argv[1:]
    if len(arguments) not in (1, 2) or arguments[1:] not in ([], ["--loader"]):
        sys.exit(__doc__)
    link, board = Link(arguments[0]), Board()
    print("board on " + arguments[0], flush=True)
    try:
        if arguments[1:]:
            loader(link, board)
        monitor(link, board)
    except KeyboardInterrupt:
        pass
    finally:
        os.remove(arguments[0])


if __name__ == "__main__":
    main()
