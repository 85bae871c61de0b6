# Stand-in for WebSphere's wsadmin tool in Jython: one server with its own settings below, whose
# applications live in this process. It reads commands from stdin as wsadmin does, prompting for
# none, and serves the AdminControl, AdminConfig and AdminApp calls that WSConnector makes.
import code
import os
import re
import shutil
import sys

CELL, NODE, SERVER = 'Cell01', 'Node01', 'server1'
HOST, PORT = 'localhost', '8880'
VIRTUAL_HOSTS = ['default_host', 'admin_host']
USER, PASSWORD = '', ''  # empty: no security

MBEANS = ['WebSphere:name=%s,process=%s,node=%s,cell=%s,type=Server' % (SERVER, SERVER, NODE, CELL),
          'WebSphere:name=ApplicationManager,process=%s,node=%s,cell=%s,type=ApplicationManager'
          % (SERVER, NODE, CELL)]
saved, session = [], []  # the installed applications, as saved and as changed since
binaries = {}  # application name: its file's copy in the folder it was installed to


class ScriptingException(Exception):
    pass


def check(ok, message):
    if not ok:
        raise ScriptingException(message)


def keys(objectName):
    return objectName.split(':')[-1].split(',')


def option(flag, options):
    found = re.search(flag + r' ([^\s\]]+)', options)
    return found and found.group(1)


class AdminControl:
    def getCell(self):
        return CELL

    def getNode(self):
        return NODE

    def queryNames(self, template):
        wanted = [key for key in keys(template) if key != '*']
        return '\n'.join([name for name in MBEANS if not [key for key in wanted if key not in keys(name)]])

    def completeObjectName(self, template):
        return self.queryNames(template).split('\n')[0]

    def getAttribute(self, objectName, attribute):
        check(objectName in MBEANS, 'no MBean ' + objectName)
        return dict([key.split('=') for key in keys(objectName)])[attribute]

    def invoke(self, objectName, operation, application):
        check(objectName == MBEANS[1] and operation == 'startApplication',
              'no operation %s on MBean %s' % (operation, objectName))
        check(application in saved, 'no saved application ' + application)
        print 'Application %s started' % application


class AdminConfig:
    def list(self, configType):
        return '\n'.join(['%s(cells/%s|virtualhosts.xml#VirtualHost_%d)' % (host, CELL, number + 1)
                          for number, host in enumerate(VIRTUAL_HOSTS)])

    def save(self):
        saved[:] = session

    def reset(self):
        session[:] = saved


class AdminApp:
    def list(self):
        return '\n'.join(session)

    def install(self, path, options):
        name, server, vhost = [option(flag, options) for flag in ('-appname', '-server', 'WEB-INF/web.xml')]
        check(os.path.isfile(path), 'no file ' + path)
        check(server == SERVER, 'no server %s' % server)
        check(vhost in VIRTUAL_HOSTS, 'no virtual host %s' % vhost)
        check(name not in session, 'application %s already installed' % name)
        found = re.search(r'-installed\.ear\.destination "([^"]*)"', options)
        folder = found and found.group(1)
        if folder:
            if not os.path.isdir(folder):
                os.makedirs(folder)
            binaries[name] = os.path.join(folder, os.path.basename(path))
            shutil.copy(path, binaries[name])
        session.append(name)
        print 'Application %s installed at %s%s' % (name, vhost, option('-contextroot', options))

    def uninstall(self, name):
        check(name in session, 'no application ' + name)
        session.remove(name)
        if name in binaries:
            os.remove(binaries.pop(name))


class Console(code.InteractiveConsole):
    def raw_input(self, prompt=''):
        line = code.InteractiveConsole.raw_input(self, prompt)
        if line.strip() == 'exit':
            raise EOFError
        return line


def argument(flag):
    args = sys.argv[1:] + ['']
    value = args[args.index(flag) + 1] if flag in args else ''
    return '' if value.startswith('-') else value


missing = [flag for flag in ('-host', '-port', '-user', '-password') if flag in sys.argv and not argument(flag)]
sys.stderr = sys.stdout
sys.ps1 = sys.ps2 = ''
names = {'AdminControl': AdminControl(), 'AdminConfig': AdminConfig(), 'AdminApp': AdminApp()}
if missing:
    print 'ScriptingException: no value given after %s' % ', '.join(missing)
    names = {}
elif (argument('-host'), argument('-port')) != (HOST, PORT):
    print 'ConnectorException: no server at host %s, port %s' % (argument('-host'), argument('-port'))
    names = {}
elif USER and (argument('-user'), argument('-password')) != (USER, PASSWORD):
    print 'SecurityException: user %s refused' % argument('-user')
    names = {}
Console(names).interact('wsadmin stand-in for cell %s. For help, enter: "print Help.help()"' % CELL)
